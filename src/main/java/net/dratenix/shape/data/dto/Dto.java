/*
 * A LinkedHashMap row with its table name; insert relies on its key order, and result rows have no
 * table.
 */
package net.dratenix.shape.data.dto;

import java.util.LinkedHashMap;

import net.dratenix.shape.data.api.IDto;

public class Dto extends LinkedHashMap<String, String> implements IDto {

	public final String table;

	private Dto(String table) {
		this.table = table;
	}

	public static Dto of(String table) {
		return new Dto(table);
	}
}
