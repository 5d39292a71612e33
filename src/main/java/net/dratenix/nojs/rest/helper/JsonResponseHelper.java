/*
 * Builds JSON responses with status 200 or 400, serializing the JSONObject to text so the entity
 * is a String.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.json.JSONObject;

public class JsonResponseHelper {

	private JsonResponseHelper() {
	}

	public static Response success(String message) {
		return json(Response.Status.OK, new JSONObject().put("message", message));
	}

	public static Response clientError(String code, String message) {
		// A client error carries both a code field and a message field in its body.
		return json(Response.Status.BAD_REQUEST, new JSONObject().put("code", code).put("message", message));
	}

	public static Response entity(Map<?, ?> map) {
		return json(Response.Status.OK, new JSONObject(map));
	}

	private static Response json(Response.Status status, JSONObject json) {
		return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(json.toString()).build();
	}
}
