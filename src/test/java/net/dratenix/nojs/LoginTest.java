/*
 * Checks that one new account works both ways: a browser for that nickname reaches the upload
 * form, and the API accepts the account's Basic credentials.
 */
package net.dratenix.nojs;

import static net.dratenix.nojs.TestServer.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class LoginTest {

	@Test
	void webLoginOpensTheUploadFormAndApiTakesBasicCredentials() {
		String nickname = newAccount();

		// Without a signed-in browser the upload page is expected to answer 404, not 401 or a
		// redirect.
		assertEquals(404, send(browser(null), request("/r/artifact/admin/upload")).statusCode());
		HttpResponse<String> form = send(browser(nickname), request("/r/artifact/admin/upload"));
		assertEquals(200, form.statusCode());
		assertTrue(form.body().contains("name=\"uploadedFile\""));

		HttpResponse<String> list = send(api("/artifact/list", nickname, PASSWORD));
		assertEquals(200, list.statusCode());
		assertTrue(list.body().contains("\"results\":[]"));
		HttpResponse<String> refused = send(api("/artifact/list", nickname, "wrong"));
		// A wrong password is expected to give 400 with an "Auth error" body, the status
		// JsonResponseHelper.clientError uses.
		assertEquals(400, refused.statusCode());
		assertTrue(refused.body().contains("Auth error"));
	}
}
