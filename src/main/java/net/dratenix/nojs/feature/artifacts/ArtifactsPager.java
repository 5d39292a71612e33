/*
 * Pages through one account's uploads in one domain, newest first, ten per page. getPage reads id,
 * pubdate and id_domain for all of the owner's rows, keeps those in the domain and sorts them by
 * timestamp. It then loads the full row for each index in the requested page and tags it with its
 * position under "#". The computed last page index is stored per account in a shared concurrent
 * map.
 */
package net.dratenix.nojs.feature.artifacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.pages.sorting.SortByTimestamp;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.shape.data.api.IDto;

public class ArtifactsPager {
	private static final int RESULTS_PER_PAGE = 10;

	public static final ArtifactsPager INSTANCE = new ArtifactsPager();
	private BackendPersistenceManager pm = AppContext.persistenceManager();
	private static Map<String, Integer> maxPagePerAccount = new ConcurrentHashMap<String, Integer>();

	private ArtifactsPager() {
	}

	public List<IDto> getArtifactsPage(String idAccount, Domain domain, Integer page) {
		return getPage("art_upload", idAccount, domain, page);
	}

	private List<IDto> getPage(String table, String idAccount, Domain domain, Integer page) {
		if (null == page)
			page = 0;

		// Retrieve From Database
		List<IDto> unfilteredList = this.pm.query(String.format("select id, pubdate, id_domain from %s where id_owner='%s'", table,
				idAccount));
		// Filter out by domain
		List<IDto> idList = new ArrayList<>();
		for (IDto item : unfilteredList) {
			if (item.get("id_domain").equals(domain.id))
				idList.add(item);
		}

		// Pagination
		Collections.sort(idList, new SortByTimestamp(Direction.DESCENDING));

		int totalResults = idList.size();
		// Uses integer division, so 25 results give 25 / 10 - 1 = 1 and 5 results give -1.
		int maxPage = (totalResults / RESULTS_PER_PAGE) - 1;
		// Page 2 covers indexes 20 through 29; indexes past the end of the list are skipped below,
		// so a page beyond the data returns an empty list.
		int minContentIndex = page * RESULTS_PER_PAGE;
		int maxContentIndex = (page * RESULTS_PER_PAGE) + RESULTS_PER_PAGE - 1;
		maxPagePerAccount.put(idAccount, maxPage);

		ArrayList<IDto> slice = new ArrayList<>(RESULTS_PER_PAGE);
		for (int i = minContentIndex; i <= maxContentIndex; i++) {
			if (i < idList.size()) {
				String id = idList.get(i).get("id");
				IDto dto = this.pm.query("select * from %s where id='%s'", new String[]{table, id}).get(0);
				// Positions are 0-based within the filtered, sorted list, so items on page 1 carry
				// 10 through 19.
				dto.put("#", "" + i);
				slice.add(dto);
			}
		}

		return slice;
	}

}
