/*
 * Serves the login form at /r/login and checks the submitted nickname and password; a success
 * stores the account id in the HTTP session, where WebAuth.account later finds it to recognise the
 * browser.
 */
package net.dratenix.shape.iam.rest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/r/login")
public class LoginController {

	private static final String LOGIN_FORM = "<form id=\"login\" action=\"/r/login\" method=\"post\">\n"
			+ "\t<label for=\"nickname\">Nickname:</label>\n"
			+ "\t<input type=\"text\" id=\"nickname\" name=\"nickname\"></input>\n"
			+ "\t<label for=\"password\">Password:</label>\n"
			+ "\t<input type=\"password\" id=\"password\" name=\"password\"></input>\n"
			+ "\t<button type=\"submit\" form=\"login\" value=\"Login\">Login</button>\n"
			+ "</form>\n";

	@GET
	public Response loginForm(@Context HttpServletRequest request) {
		// The Host header picks the host's page layout.
		return ResponseHelper.simple(request.getHeader("host"), LOGIN_FORM);
	}

	@POST
	public Response login(@Context HttpServletRequest request) {
		String hostname = request.getHeader("host");
		Account account = LoginService.INSTANCE.login(request.getParameter("nickname"), request.getParameter("password"));
		// fromResponse copies the rendered page, then its 200 status is replaced with 401.
		if (account == null)
			return Response.fromResponse(ResponseHelper.simple(hostname, "<p>Wrong nickname or password.</p>\n" + LOGIN_FORM))
					.status(Response.Status.UNAUTHORIZED).build();
		// getSession() creates a session when none exists, so a first-time visitor gets one here.
		request.getSession().setAttribute(WebAuth.SESSION_ACCOUNT, account.id);
		return ResponseHelper.simple(hostname, "<p>Logged in as " + account.nickname + ".</p>");
	}
}
