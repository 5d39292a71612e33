/*
 * Exposes the artifact API under /artifact: download by file name, multipart upload, a paged
 * listing and deletion by upload id. Every endpoint except download checks the account through
 * ApiAuth. Download serves files straight from the upload directory. Upload and listing take the
 * domain from the domain query parameter, or from the Host header when that parameter is absent or
 * empty. Failures in listing and deletion come back as JSON client errors.
 */
package net.dratenix.nojs.feature.artifacts.rest;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.feature.artifacts.ArtifactsPager;
import net.dratenix.nojs.feature.artifacts.ArtifactsService;
import net.dratenix.nojs.rest.helper.JsonResponseHelper;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.middleware.ApiAuth;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Tag(name = "file", description = "Some Description for file")
@Path("/artifact")
public class ApiArtifactsController {

	private static final String artifactsPath;
	
	static {
		artifactsPath = AppContext.getAppConfiguration().getAsString("uploadDir") + "/artifact";
	}
	private static final ArtifactsService artifactsService = ArtifactsService.of(artifactsPath);


	@GET
	@Path("/download/{fileName}")
	@Produces("application/gzip")
	public Response getFileAsGzip(@PathParam("fileName") String fileName) {
		System.out.println("File requested is : " + fileName);
		// get your file from the file system.
		if (fileName != null && (!fileName.isEmpty())) {		
	         // only a file of the upload folder itself, never one beside or above it
	         File folder = new File(AppContext.getAppConfiguration().getAsString("uploadDir")).getAbsoluteFile();
	         // For example, a/../b.txt normalizes to folder/b.txt and passes the parent check
	         // below, while ../x and sub/x both return 404.
	         File file = folder.toPath().resolve(fileName).normalize().toFile();
	         if (!folder.toPath().normalize().equals(file.toPath().getParent()))
	             return Response.status(Response.Status.NOT_FOUND).build();
	         ResponseBuilder response = Response.ok(file);
	         // Backslashes are escaped first so that those added before quotes are not doubled
	         // again; a"b becomes a\"b inside the quoted filename.
	         String quotedName = file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
	         response.header("Content-Disposition","attachment; filename=\"" + quotedName + "\"");
	         return response.build();
		} else {
			ResponseBuilder response = Response.status(Response.Status.BAD_REQUEST);
	         return response.build();

		}
	}

	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadFile(@Context HttpServletRequest request, MultipartFormDataInput input, @QueryParam("domain") String domain, @QueryParam("mountpoint") String mountpoint) {

		String idAccount = ApiAuth.accountId(request);		
		if (null == idAccount) {
			return JsonResponseHelper.clientError("0001","Auth error");
		}

		String hostname = "";
		// An empty domain parameter counts as absent and falls back to the Host header.
		if (null != domain && (!domain.isEmpty()))
			hostname = domain;
		else
			hostname = request.getHeader("host");

		Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
		// Parts sent under any other field name are ignored.
		List<InputPart> inputParts = uploadForm.get("uploadedFile");

		artifactsService.uploadData(hostname, idAccount, inputParts, mountpoint);
		
		return Response.status(200).entity("File Uploaded.").build();		
	}	

	@GET
	@Path("/list")
	@Produces(MediaType.APPLICATION_JSON)
	public Response listFilesById(@Context HttpServletRequest request, @QueryParam("domain") String domain, @QueryParam("page") Integer page) {
		try {
			String idAccount = ApiAuth.accountId(request);

			if (null == idAccount) {
				return JsonResponseHelper.clientError("0001","Auth error");
			}

			String hostname = "";
			if (null != domain && (!domain.isEmpty())) {
				hostname = domain;
			} else {
				hostname = request.getHeader("host");
			}

			// Pages are 0-based, and the response echoes the raw domain parameter, which is null
			// when the Host header was used.
			if (null == page) page = 0;

			List<IDto> pages = ArtifactsPager.INSTANCE.getArtifactsPage(idAccount, Domain.of(hostname), page);
			Map m = new HashMap<String,Object>();
			m.put("domain",domain);
			m.put("page",page);
			m.put("results",pages);
			return JsonResponseHelper.entity(m);
		} catch (Exception e) {
			return JsonResponseHelper.clientError("0001", e.getMessage() );
		}
	}

	@GET
	@Path("/delete/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteFileById(@Context HttpServletRequest request, @PathParam("id") String id) {
		try {
			String hostname = request.getHeader("host");
			String idAccount = ApiAuth.accountId(request);

			if (null == idAccount) {
				return JsonResponseHelper.clientError("0001","Auth error");
			}

			if (id == null || id.isEmpty()) {
				return JsonResponseHelper.clientError("0001", "Missing ID");
			}
			IDto originalFile = artifactsService.retrieveOriginalFileById(id );
			// Unknown ids and ids owned by another account get the same error.
			if (null == originalFile || !idAccount.equals(originalFile.get("id_owner"))) {
				return JsonResponseHelper.clientError("0001", "File Not Found");
			}
			// The stored name is the content hash under artifactsPath, matching where uploadData
			// wrote it.
			File file = new File(artifactsPath + "/" + originalFile.get("filehash"));
			try {
				// the file stays while another upload has the same content
				if (!artifactsService.isFileHashShared(originalFile.get("filehash")))
					file.delete();
			} catch (Exception e) {
				System.out.println("Error deleting file: " + file.getAbsolutePath() + " " + e.getMessage());
			}
			
			artifactsService.deleteById(originalFile.get("id"));
			return JsonResponseHelper.success("File Deleted");
		} catch (Exception e) {
			return JsonResponseHelper.clientError("0003", "Generic wtf");
		}

	}

}
