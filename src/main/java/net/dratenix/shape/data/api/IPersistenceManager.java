package net.dratenix.shape.data.api;

import java.util.List;

import net.dratenix.shape.data.dto.Dto;

public interface IPersistenceManager {

	/**
	 * Rows of a String.format pattern whose '%s' slots take the arguments.
	 */
	List<IDto> query(String sql, String... args);

	/**
	 * Runs a String.format pattern whose '%s' slots take the arguments.
	 */
	void execute(String sql, String... args);

	/**
	 * Inserts the Dto into its table, replacing the row with the same id.
	 */
	void insert(Dto dto);

	/**
	 * Rows of a prepared statement whose '?' parameters take the arguments.
	 */
	List<IDto> select(String sql, String... params);

	/**
	 * Runs a prepared statement whose '?' parameters take the arguments.
	 */
	void update(String sql, String... params);
}
