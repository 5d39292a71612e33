/*
 * Upserts one joc_content row per item, stamped with the writing account and the current epoch
 * milliseconds.
 */
package net.dratenix.nojs.services.joc;

import java.util.Map;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.dto.Dto;

/**
 * Stores content under (domain, code, tag); a second write of the same key replaces the first.
 */
public class DataWriterService {

	public static final DataWriterService INSTANCE = new DataWriterService();

	private DataWriterService() {
	}

	public void writeContent(Map<String, String> item, String idAccount) {
		Dto dto = Dto.of("joc_content");
		// The id joins domain, tag and code in that order, e.g. "site:news:42"; the ON CONFLICT
		// (id) in insert turns a rewrite of the same key into an update of content, owner and
		// created.
		dto.put("id", String.join(":", item.get("domain"), item.get("tag"), item.get("code")));
		dto.put("domain", item.get("domain"));
		dto.put("code", item.get("code"));
		dto.put("tag", item.get("tag"));
		dto.put("content", item.get("content"));
		dto.put("id_owner", idAccount);
		dto.put("created", TimeUtils.epochString());
		AppContext.persistenceManager().insert(dto);
	}
}
