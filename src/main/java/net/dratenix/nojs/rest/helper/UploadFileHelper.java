/*
 * Helpers for multipart uploads: reading a part's file name and writing bytes to disk.
 */
package net.dratenix.nojs.rest.helper;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class UploadFileHelper {

	private UploadFileHelper() {
	}

	/**
	 * The filename of a multipart part's Content-Disposition header, null where it has none.
	 */
	public static String getFileName(MultivaluedMap<String, String> headers) {
		for (String item : headers.getFirst("Content-Disposition").split(";")) {
			String[] pair = item.trim().split("=", 2);
			if (pair.length == 2 && pair[0].equalsIgnoreCase("filename"))
				return pair[1].trim().replaceAll("^\"|\"$", "");
		}
		return null;
	}

	public static void writeFile(byte[] bytes, String path) throws IOException {
		Files.write(Path.of(path), bytes);
	}
}
