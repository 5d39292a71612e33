/*
 * Fills {{key}} placeholders by plain text replacement.
 */
package net.dratenix.nojs;

import java.util.Map;

/**
 * Text with {{key}} placeholders.
 */
public class Template {

	private final String text;

	private Template(String text) {
		this.text = text;
	}

	public static Template from(String text) {
		return new Template(text);
	}

	public String render(Map<String, String> params) {
		String result = text;
		for (Map.Entry<String, String> param : params.entrySet())
			result = result.replace("{{" + param.getKey() + "}}", String.valueOf(param.getValue()));
		return result;
	}
}
