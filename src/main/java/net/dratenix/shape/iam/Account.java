/*
 * An immutable account identity: the database id and the nickname.
 */
package net.dratenix.shape.iam;

public class Account {

	public final String id;
	public final String nickname;

	public Account(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
	}
}
