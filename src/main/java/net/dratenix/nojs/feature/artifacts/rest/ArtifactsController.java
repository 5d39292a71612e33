/*
 * Serves uploaded artifact files through JAX-RS GET endpoints under /r/artifact. Each handler
 * first requires an account from WebAuth and turns the Host header into a domain id through
 * Domain.of. It then looks up artifact metadata through ArtifactsService, or ArtifactsPager for
 * listings, checks read permission, and returns the stored file, which is named by its hash in the
 * upload directory. Listings are rendered as HTML anchor lists through ResponseHelper.simple, and
 * any exception becomes a not-found error page.
 */
package net.dratenix.nojs.feature.artifacts.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.auth.ArtifactPermissionsManager;
import net.dratenix.nojs.feature.artifacts.ArtifactsPager;
import net.dratenix.nojs.feature.artifacts.ArtifactsService;
import net.dratenix.nojs.feature.artifacts.service.LogService;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

import org.apache.commons.text.StringEscapeUtils;

@Path("/r/artifact")
public class ArtifactsController {

    /**
     * Resolved once, at class load, from the uploadDir setting. Every handler builds its file path
     * by appending a hash to this prefix.
     */
    private static final String artifactsPath =
            AppContext.getAppConfiguration().getAsString("uploadDir") + "/artifact";

    /**
     * Static service bound to the same directory as the file paths below, so metadata lookups and
     * file reads use one location.
     */
    private static final ArtifactsService artifactsService = ArtifactsService.of(artifactsPath);
    private final LogService logService = LogService.instance();

    @GET
    @Path("/download/{fileHash}")
    public Response downloadFile(
            @Context HttpServletRequest request,
            @PathParam("fileHash") String fileHash) {

        try {
            // The Host header is passed through Domain.of to get the domain id used in every
            // metadata lookup and permission check in this handler.
            String hostname = request.getHeader("host");

            // Not accessible outside WebAuth
            Account account = WebAuth.account(request);
            // A caller with no account gets the not-found error page with the text Not Authorized,
            // not a bare status-code response.
            if( null == account)
                return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

            if (fileHash == null || fileHash.isEmpty())
                return Response.status(Response.Status.BAD_REQUEST).build();

            // The name lookup runs before the permission check, so an unknown hash reports File
            // Not Available and only hashes with a stored name reach canReadFile.
            String originalFileName = artifactsService.retrieveOriginalFileName(fileHash, Domain.of(hostname).id);
            if(null == originalFileName)
                return ResponseHelper.simple(hostname, "File Not Available");
            if (!artifactsService.canReadFile(fileHash, Domain.of(hostname).id, account.id))
                return ResponseHelper.simple(hostname, "Resource Not Authorized for Current Role");

            // Load file from path
            File file = new File(artifactsPath + "/" + fileHash);
            // Handing a File to Response.ok lets the JAX-RS runtime write the file body. The
            // attachment disposition makes browsers save it under the original name rather than
            // the hash.
            Response.ResponseBuilder response = Response.ok(file);
            response.header("Content-Disposition", "attachment; filename=\"" + originalFileName + "\"");

            return response.build();
        } catch (Exception e) {
            // Any failure, including lookup exceptions, becomes the not-found error page with the
            // exception passed along.
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    /**
     * List
     * @param request
     * @param page
     * @return
     */
    @GET
    @Path("/")
    public Response listFiles(
            @Context HttpServletRequest request,
            @QueryParam("page") Integer page
    ) {
        try {
            String hostname = request.getHeader("host");

            // Not accessible outside WebAuth
            Account account = WebAuth.account(request);
            if( null == account)
                return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

            // page comes straight from the query string and is null when absent. It is passed to
            // ArtifactsPager unchanged.
            List<IDto> pages =
                    ArtifactsPager.INSTANCE.getArtifactsPage(account.id, Domain.of(hostname), page);

            StringBuilder s = new StringBuilder();
            // The filename is HTML-escaped for both the href and the link text, so a&b.txt becomes
            // a&amp;b.txt. Each link targets the by-name route, viewFileByName.
            for (IDto p : pages)
                s.append("\n<a href=\"/r/artifact/" + StringEscapeUtils.escapeHtml4(p.get("filename")) + "\">" + StringEscapeUtils.escapeHtml4(p.get("filename")) + "</a><br/>");

            return ResponseHelper.simple( hostname, s.toString());
        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    /**
     * List files by Id
     * @param request
     * @param page
     * @return
     */
    @GET
    @Path("/list")
    public Response listFilesById(
            @Context HttpServletRequest request,
            @QueryParam("page") Integer page
    ) {
        try {
            String hostname = request.getHeader("host");

            // Not accessible outside WebAuth
            Account account = WebAuth.account(request);
            if( null == account)
                return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

            List<IDto> pages =
                    ArtifactsPager.INSTANCE.getArtifactsPage(account.id, Domain.of(hostname), page);

            StringBuilder s = new StringBuilder();
            // Same listing as listFiles, but each link targets /r/artifact/id/{filehash}, which
            // viewFileById serves. Only the link text is escaped here.
            for (IDto p : pages)
                s.append("\n<a href=\"/r/artifact/id/" + p.get("filehash") + "\">" + StringEscapeUtils.escapeHtml4(p.get("filename")) + "</a><br/>");

            return ResponseHelper.simple( hostname, s.toString());
        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    /**
     * File by Id
     * @param request
     * @param fileHash
     * @return
     */
    @GET
    @Path("/id/{fileHash}")
    public Response viewFileById(
            @Context HttpServletRequest request,
            @PathParam("fileHash") String fileHash
    ) {

        try {
        String hostname = request.getHeader("host");

            // Not accessible outside WebAuth
            Account account = WebAuth.account(request);
            if( null == account)
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

        if (fileHash == null || fileHash.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).build();

            String originalFileName = artifactsService.retrieveOriginalFileName(fileHash, Domain.of(hostname).id);
            if(null == originalFileName)
                return ResponseHelper.simple(hostname, "File Not Available");
            if (!artifactsService.canReadFile(fileHash, Domain.of(hostname).id, account.id))
                return ResponseHelper.simple(hostname, "Resource Not Authorized for Current Role");

            // Load file from path
            File file = new File(artifactsPath + "/" + fileHash);
            // The type is guessed from the original file name, because the stored file is named by
            // its hash.
            String fileType = artifactsService.guessFileType(originalFileName);

            Response.ResponseBuilder response = Response.ok(file);
            // Unlike downloadFile, no Content-Disposition header is set, so the client receives
            // the file as a typed response rather than an attachment.
            response.header("Content-Type", fileType);
            return response.build();

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

    /**
     * Returns a file that has (or not) been uploaded by its original file name
     *
     * @param request
     * @param fileName
     * @return
     */
    @GET
    @Path("/{fileName : .+}")
    public Response viewFileByName(
            @Context HttpServletRequest request,
            @PathParam("fileName") String fileName
    ) {

        // The .+ template lets fileName contain slashes. JAX-RS prefers templates with more
        // literal characters, so /download/, /id/ and /list requests reach their own handlers
        // first.
        try {
            String hostname = request.getHeader("host");

            // Not accessible outside WebAuth
            Account account = WebAuth.account(request);
            if( null == account)
                return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");

            if (fileName == null || fileName.isEmpty())
                return Response.status(Response.Status.BAD_REQUEST).build();

            logService.debug("fileName " + fileName);
            // This route checks permission on the artifact id found by name, through
            // ArtifactPermissionsManager, before any content lookup. The hash routes instead check
            // existence first.
            String artifactId = artifactsService.retrieveArtifactId(fileName, Domain.of(hostname).id);
            if( !ArtifactPermissionsManager.instance().canReadArtifact(artifactId, account.id)) {
                logService.debug("canReadArtifact() is false with artifactId: " + artifactId + " and account.id: " + account.id);
                return ResponseHelper.simple( hostname, "Resource Not Authorized for Current Role");
            }

            // A null hash is reported as missing content, and only after the permission check has
            // passed.
            String hashName = artifactsService.retrieveHash(fileName, Domain.of(hostname).id);
            if(null == hashName)
                return ResponseHelper.simple(hostname, "File Content Not Available");

            // Load file from path
            File file = new File(artifactsPath + "/" + hashName);
            // The content type comes from the requested name, the same name that was used for the
            // lookups.
            String fileType = artifactsService.guessFileType(fileName);

            Response.ResponseBuilder response = Response.ok(file);
            response.header("Content-Type", fileType);
            return response.build();

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        }
    }

}
