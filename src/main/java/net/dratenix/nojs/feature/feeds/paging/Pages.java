/*
 * Loads one page of feed entries, fifteen per page, from the feed_entry table. load first reads
 * every id and created value to count the rows and set maxPage, then fetches the full row for each
 * id in the page's index range and tags it with its position under the key "#".
 */
package net.dratenix.nojs.feature.feeds.paging;

import java.util.ArrayList;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;

public class Pages {

    private static final int RESULTS_PER_PAGE = 15;
    private static BackendPersistenceManager pm = AppContext.persistenceManager();

    /**
     * The last valid zero-based page index, recomputed on every load and shared by all callers; it
     * is -1 when the table is empty.
     */
    public static Integer maxPage;

    private Pages() {

    }

    public static List<IDto> load(Integer page) {
        if (null == page) {
            page = 0;
        }

        // first we load only id and created
        List<IDto> idList = pm.query("select id, created from feed_entry");
        int totalResults = idList.size();

        // Ceiling division minus one: 31 rows give (31 + 14) / 15 = 3 pages, so maxPage is 2.
        maxPage = ((totalResults + RESULTS_PER_PAGE - 1) / RESULTS_PER_PAGE ) - 1;

        final int minContentIndex = page * RESULTS_PER_PAGE;
        // The bounds are inclusive, so page 2 covers indexes 30 to 44.
        final int maxContentIndex = page * RESULTS_PER_PAGE + RESULTS_PER_PAGE - 1;

        // each index is between [page*RESULT_PER_PAGE, page*RESULT_PER_PAGE+RESULT_PER_PAGE)
        ArrayList<IDto> slice = new ArrayList<>(RESULTS_PER_PAGE);
        for (int i = minContentIndex; i <= maxContentIndex; i++) {
            // Indexes outside the list are skipped, so the last page can be shorter and a page
            // past the end comes back empty.
            if (i >= 0 && i < idList.size()) {
                String id =idList.get(i).get("id");
                IDto dto = pm.query("SELECT id, id_resource, created, title, link, description from feed_entry where id='%s'", id).get(0);
                dto.put("#", ""+i);
                slice.add(dto);
            }
        }


        return slice;
    }
}
