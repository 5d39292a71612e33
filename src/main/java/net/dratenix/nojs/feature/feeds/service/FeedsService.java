/*
 * Imports feed subscriptions from OPML into feed_resource and fetches their entries into
 * feed_entry. importOpml parses outlines with OpmlImporter and inserts one row for each, while
 * fetchAllFeeds reads every stored resource link, parses it with RssParser and inserts one row per
 * entry. Row ids are SHA-256 hashes of a URL, and any insert that throws is skipped so the
 * remaining rows still go in.
 */
package net.dratenix.nojs.feature.feeds.service;

import com.rometools.rome.feed.synd.SyndEntry;

import java.util.Base64;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.feature.feeds.OpmlImporter;
import net.dratenix.nojs.feature.feeds.Outline;
import net.dratenix.nojs.feature.feeds.RssParser;
import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.shape.data.api.IDto;

public class FeedsService {

    /**
     * The single shared instance; the constructor is private.
     */
    public final static FeedsService INSTANCE = new FeedsService();

    private FeedsService() {

    }

    public void fetchAllFeeds() {

        BackendPersistenceManager pm = AppContext.persistenceManager();
        List<IDto> resources = pm.query("SELECT id, link FROM feed_resource", "");
        for(IDto resource : resources) {
            String url = resource.get("link");
            List<SyndEntry> entries = RssParser.getEntries(url);

            // Feeds that cannot be read or parsed are skipped, and the loop moves on to the next
            // resource.
            if (null == entries) {
                continue;
            }

            for (SyndEntry entry : entries) {
                try {
                    // id,id_resource,created,title,description,link
                    String description = null == entry.getDescription() ? "" : entry.getDescription().toString();
                    // The id is the SHA-256 hash of the entry link, so the same link yields the
                    // same id in any feed. created is the fetch time from AppContext.epochString,
                    // not the entry's own date. A null description is stored as an empty string,
                    // and the description is Base64-encoded from the bytes in the platform default
                    // charset.
                    pm.update("INSERT INTO feed_entry (id,id_resource,created,title,description,link) VALUES (?,?,?,?,?,?)",
                            Hashes.sha256(entry.getLink().getBytes()), resource.get("id"), AppContext.epochString(),
                            entry.getTitle(), new String(Base64.getEncoder().encode((description.getBytes()))), entry.getLink());
                } catch (Exception e ) {

                }
            }
        }

    }

    public void importOpml(String opml) {
        OpmlImporter opmlImporter = new OpmlImporter();
        List<Outline> outlines = opmlImporter.parseOpml(opml);

        // now we persist everything
        BackendPersistenceManager pm = AppContext.persistenceManager();
        for (Outline outline : outlines) {
            try {
                String q = "INSERT INTO feed_resource (id,title,link,type,created)\n" +
                        "VALUES (?,?,?,?,?)\n";
                // The id is the hash of the feed address, and type is stored as the literal "RSS"
                // rather than outline.type.
                pm.update(q, Hashes.sha256(outline.xmlUrl.getBytes()), outline.title, outline.xmlUrl,"RSS", AppContext.epochString());
            } catch (Exception e) {
            }
        }
    }
}
