/*
 * Answers WebFinger lookups so that a resource such as acct:user@host points to that user's actor
 * URL under the request's Host.
 */
package net.dratenix.nojs.feature.activitypub.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.feature.activitypub.service.WebFingerService;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;

@Path("/.well-known")
public class WellKnownController {
	private final Telemetry telemetry = Telemetry.INSTANCE;

	@GET
	@Path("/webfinger")
	@Produces("application/jrd+json")
	public Response webFinger (
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			@QueryParam("resource") String resource) {
		try {
			String domain = request.getHeader("host");
			return ResponseHelper.raw(domain, WebFingerService.INSTANCE.webFinger(domain, resource));
		} catch (Exception e) {
			// A missing resource, or one without a colon, throws inside WebFingerService and ends
			// up here, with its message appended to the event name.
			telemetry.event("domain:list:error" + e.getMessage());
			return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
		}
	}
}
