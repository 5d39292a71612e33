/*
 * Admin JSON endpoints that let an authenticated account create an RSA keypair for a social user
 * and send a Note to a remote inbox, both under a fixed domain. Each call gets the caller from
 * ApiAuth, compares it with the keypair owner from ActivityPubService.ownerOf, and then delegates.
 * Any exception becomes a client error with code "0001".
 */
package net.dratenix.nojs.feature.activitypub.rest.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Hashtable;

import net.dratenix.nojs.feature.activitypub.service.ActivityPubService;
import net.dratenix.nojs.rest.helper.JsonResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

@Path("/apub/admin")
public class ActivityPubApiController {
	private final Telemetry telemetry = Telemetry.INSTANCE;

	@GET
	@Path("/init/{socialuser}")
	@Consumes("application/json")
	@Produces("application/json")
	public Response initializeKeypair (@Context HttpServletRequest request, @Context HttpServletResponse response, @PathParam("socialuser") String socialuser ) {
		try {
			String idAccount = ApiAuth.accountId(request);
			String domain = "social.example";

			String owner = ActivityPubService.INSTANCE.ownerOf(domain, socialuser);
			// A request is denied when the caller is unauthenticated or when another account
			// already owns the keypair. When no keypair exists yet, ownerOf returns null and any
			// authenticated account may claim the user.
			if (null == idAccount || (null != owner && !owner.equals(idAccount))) {
				telemetry.event("domain:add:deny");
				return Response.status(401).entity("Auth denied").build();
			}

			ActivityPubService.INSTANCE.initializeKeypair(domain, socialuser, idAccount);

			return JsonResponseHelper.success(String.format("Keypair generated for user:[%s]", socialuser));
		} catch (Exception e) {
			return JsonResponseHelper.clientError("0001", "Could not initialize keypair");
		}
	}

	@POST
	@Path("/message")
	@Produces("application/json")
	@Consumes("application/json")
	public Response createMessage(
			@Context HttpServletRequest request,
			@Context HttpServletResponse response,
			Hashtable<String, String> item) {
		try {
			// The sender is fixed, so the body only supplies "recipient" (the target inbox URL)
			// and "message".
			String socialuser = "demo_user";
			String recipient = item.get("recipient");
			String message = item.get("message");

			String idAccount = ApiAuth.accountId(request);
			String domain = "social.example";

			// This check is stricter than initialization, because a null owner fails equals.
			// Sending is denied until the caller has initialized a keypair for this user.
			if (null == idAccount || !idAccount.equals(ActivityPubService.INSTANCE.ownerOf(domain, socialuser))) {
				telemetry.event("domain:add:deny");
				return Response.status(401).entity("Auth denied").build();
			}

			ActivityPubService.INSTANCE.createNoteObject(domain, recipient, socialuser, message);

			return JsonResponseHelper.success("Message sent");
		} catch (Exception e) {
			return JsonResponseHelper.clientError("0001", "Could not create note message");
		}
	}
}
