package net.dratenix.shape.iam;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.shape.data.api.IDto;

/**
 * Accounts of the iam_account table, whose password column holds the SHA-256 hex of the password.
 */
public class LoginService {

	public static final LoginService INSTANCE = new LoginService();

	private LoginService() {
	}

	/**
	 * The account with this nickname and password, null when there is none.
	 */
	public Account login(String nickname, String password) {
		if (nickname == null || password == null)
			return null;
		return find("select id, nickname from iam_account where nickname=? and password=?", nickname,
				Hashes.sha256(password.getBytes(StandardCharsets.UTF_8)));
	}

	public Account account(String id) {
		return find("select id, nickname from iam_account where id=?", id);
	}

	public String userNickname(Account account) {
		return account.nickname;
	}

	private Account find(String sql, String... params) {
		List<IDto> rows = AppContext.persistenceManager().select(sql, params);
		return rows.isEmpty() ? null : new Account(rows.get(0).get("id"), rows.get(0).get("nickname"));
	}
}
