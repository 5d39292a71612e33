/*
 * Serves a social user's ActivityPub actor document as application/activity+json, built from the
 * keypair stored for that user.
 */
package net.dratenix.nojs.feature.activitypub.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.feature.activitypub.service.ActivityPubService;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;

@Path("/apub")
public class ActivityPubController {
	private final Telemetry telemetry = Telemetry.INSTANCE;

	@GET
	@Path("/{actorname}")
	@Produces("application/activity+json")
	public Response showActor (
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@PathParam("actorname") String actorname) {
		try {
			// Key records are read under the Host header value, while the admin endpoints write
			// them under a fixed domain. The actor id comes from ACTIVITY_PUB_BASE_URL whatever
			// the host is.
			String domain = request.getHeader("host");
			String actorJson = ActivityPubService.INSTANCE.displayActor(domain, actorname);
			return ResponseHelper.raw(domain, actorJson);
		} catch (Exception e) {
			return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
		}
	}
}
