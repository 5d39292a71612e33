/*
 * Reads stored content by its domain, code and tag through a select with bound parameters.
 */
package net.dratenix.nojs.services.joc;

import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.shape.data.api.IDto;

public class DataReaderService {

	public static final DataReaderService INSTANCE = new DataReaderService();

	private DataReaderService() {
	}

	/**
	 * The content stored under (domain, code, tag), null when there is none.
	 */
	public IDto retrieveContent(String domain, String code, String tag) {
		List<IDto> rows = AppContext.persistenceManager().select(
				"select id, domain, code, tag, content, id_owner, created from joc_content where domain=? and code=? and tag=?",
				domain, code, tag);
		// Only the first row counts; with several matches the one returned depends on the
		// database's row order.
		return rows.isEmpty() ? null : rows.get(0);
	}
}
