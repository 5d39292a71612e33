/*
 * Runs SQL against the database of a JDBC URL, opening and closing a new connection on every call,
 * so no transaction spans two calls. query and execute paste their arguments into the SQL text
 * with String.format, while select and update bind them as '?' parameters; insert builds an upsert
 * and hands it to update. Every SQLException is rethrown as an IllegalStateException, and each
 * result row becomes a Dto with a null table.
 */
package net.dratenix.nojs.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.api.IPersistenceManager;
import net.dratenix.shape.data.dto.Dto;

/**
 * JDBC access to the program's PostgreSQL database, one connection per call.
 */
public class BackendPersistenceManager implements IPersistenceManager {

	private final String url;
	private final String user;
	private final String password;

	public BackendPersistenceManager(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	@Override
	public List<IDto> query(String sql, String... args) {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			return rows(st.executeQuery(format(sql, args)));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void execute(String sql, String... args) {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			st.execute(format(sql, args));
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public void insert(Dto dto) {
		String columns = String.join(",", dto.keySet());
		String slots = dto.keySet().stream().map(k -> "?").collect(Collectors.joining(","));
		// For a Dto with keys id and name on table t this yields INSERT INTO t (id,name) VALUES
		// (?,?) ON CONFLICT (id) DO UPDATE SET id=EXCLUDED.id,name=EXCLUDED.name, so the Dto needs
		// an id key and the table a unique constraint on id.
		String updates = dto.keySet().stream().map(k -> k + "=EXCLUDED." + k).collect(Collectors.joining(","));
		String sql = "INSERT INTO " + dto.table + " (" + columns + ") VALUES (" + slots + ") ON CONFLICT (id) DO UPDATE SET "
				+ updates;
		// values() follows the same insertion order as keySet(), which keeps each value at its
		// column's slot.
		update(sql, dto.values().toArray(new String[0]));
	}

	@Override
	public void update(String sql, String... params) {
		try (Connection c = connect(); PreparedStatement st = prepare(c, sql, params)) {
			st.executeUpdate();
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	@Override
	public List<IDto> select(String sql, String... params) {
		try (Connection c = connect(); PreparedStatement st = prepare(c, sql, params)) {
			return rows(st.executeQuery());
		} catch (SQLException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(url, user, password);
	}

	private static String format(String sql, String... args) {
		// With no arguments the SQL passes through untouched, so a literal '%' in a script such as
		// schema.sql is not read as a format sign; with arguments, a literal percent sign must be
		// written '%%'.
		return args.length == 0 ? sql : String.format(sql, (Object[]) args);
	}

	private static PreparedStatement prepare(Connection c, String sql, String... params) throws SQLException {
		PreparedStatement st = c.prepareStatement(sql);
		// JDBC parameter indexes start at 1, and every value is bound as a string.
		for (int i = 0; i < params.length; i++)
			st.setString(i + 1, params[i]);
		return st;
	}

	private static List<IDto> rows(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		List<IDto> rows = new ArrayList<>();
		while (rs.next()) {
			Dto row = Dto.of(null);
			for (int i = 1; i <= meta.getColumnCount(); i++)
				row.put(meta.getColumnLabel(i), rs.getString(i));
			rows.add(row);
		}
		return rows;
	}
}
