package net.dratenix.shape.iam.middleware;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;

/**
 * Sign-in of the API: HTTP Basic credentials on each request.
 */
public class ApiAuth {

	private ApiAuth() {
	}

	/**
	 * The account id for the request's Basic credentials, null when they are missing or wrong.
	 */
	public static String accountId(HttpServletRequest request) {
		String authorization = request.getHeader("Authorization");
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			return null;
		String[] credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8)
					.split(":", 2);
		} catch (IllegalArgumentException e) {
			return null;
		}
		Account account = credentials.length == 2 ? LoginService.INSTANCE.login(credentials[0], credentials[1]) : null;
		return account == null ? null : account.id;
	}
}
