/*
 * Serves an HTML upload form and accepts multipart uploads from signed-in web accounts under
 * /r/artifact/admin. The GET returns the form only when WebAuth yields an account. The POST passes
 * the uploadedFile parts to the shared ArtifactsService, with the Host header as the domain and an
 * optional mountpoint prefix. Any exception becomes a not-found error page.
 */
package net.dratenix.nojs.feature.artifacts.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.feature.artifacts.ArtifactsService;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

@Path("/r/artifact/admin")
public class AdminArtifactsController {

	private static final String artifactsPath;
	
	static {
		// Resolved in the static initializer, so uploadDir must be configured when the class
		// loads; both controllers build this same path and share one ArtifactsService instance.
		artifactsPath = AppContext.getAppConfiguration().getAsString("uploadDir") + "/artifact";
	}
	private static final ArtifactsService artifactsService = ArtifactsService.of(artifactsPath);

	@GET
	@Path("/upload")
	public Response uploadForm(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		try {
			String hostname = request.getHeader("host");
			Account account = WebAuth.account(request);
			if (null == account)
				return ResponseHelper.errorPageNotFound(request.getHeader("host"), "Not Authorized");
			// The form posts back to the POST handler below, and its field name uploadedFile is
			// the key that handler reads.
			String uploadForm = "<form id=\"upload\" action=\"/r/artifact/admin/upload\" enctype=\"multipart/form-data\" method=\"post\">\n" + 
					"\t<label for=\"uploadedFile\">File:</label>\n" + 
					"\t<input type=\"file\" id=\"uploadedFile\" name=\"uploadedFile\"></input>\n" + 
					"\t\t<br/> <br/>\n" + 
					"\t<button type=\"submit\" form=\"upload\" value=\"Submit\">Upload</button>\n" + 
					"</form>\n"; 
			return ResponseHelper.simple(hostname, uploadForm);
		} catch (Exception e) {
			return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
		}
	}

	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadFile(@Context HttpServletRequest request, @Context HttpServletResponse response, MultipartFormDataInput input, @QueryParam("mountpoint") String mountpoint) {
		try {
			String hostname = request.getHeader("host");
			// Without an account, account.id throws below and the request ends in the catch's
			// error page.
			Account account = WebAuth.account(request);
			Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
			// A form without an uploadedFile field gives null here, which fails inside uploadData
			// and lands in the catch.
			List<InputPart> inputParts = uploadForm.get("uploadedFile");

			artifactsService.uploadData(hostname, account.id, inputParts, mountpoint);
			return Response.status(200).entity("File Uploaded.").build();		
		} catch (Exception e) {
			return ResponseHelper.errorPageNotFound(request.getHeader("host"), e );
		}
	}	


}
