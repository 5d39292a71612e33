package net.dratenix.nojs.utils;

/**
 * A site, known by the host name that the request gives.
 */
public class Domain {

	public final String id;
	public final String description;

	private Domain(String host) {
		this.id = host;
		this.description = host;
	}

	public static Domain of(String host) {
		return new Domain(host);
	}
}
