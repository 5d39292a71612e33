package net.dratenix.shape.iam.middleware;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;

/**
 * Sign-in of the web pages: the account id kept in the HTTP session at login.
 */
public class WebAuth {

	public static final String SESSION_ACCOUNT = "id_account";

	private WebAuth() {
	}

	public static Account account(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		Object id = session == null ? null : session.getAttribute(SESSION_ACCOUNT);
		return id == null ? null : LoginService.INSTANCE.account(id.toString());
	}
}
