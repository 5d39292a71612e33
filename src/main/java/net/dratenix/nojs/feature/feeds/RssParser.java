/*
 * Reads a feed from a URL with the Rome library and either prints its entries or returns them.
 * Both reading methods open the URL through an XmlReader, build a SyndFeed and take its entry
 * list, turning any exception into a false result or a null list instead of throwing. sha256 is a
 * separate helper that returns a hex digest.
 */
package net.dratenix.nojs.feature.feeds;

import com.rometools.rome.feed.synd.SyndEntry;
import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.io.SyndFeedInput;
import com.rometools.rome.io.XmlReader;

import java.net.URL;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class RssParser {


    /**
     * Returns true only when the feed is read and has at least one entry. An empty feed, or any
     * exception from a bad URL, the network or parsing, prints a message and returns false.
     */
    public static boolean printEntries(String url) {
        System.out.printf("Processing: [%s]\n", url);
        try {
            URL feedSource = new URL(url);
            SyndFeedInput input = new SyndFeedInput();

            SyndFeed feed;
            // The try-with-resources block closes the reader as soon as the feed is built; the
            // entries are read from the built feed afterwards.
            try (XmlReader reader = new XmlReader(feedSource)) {
                feed = input.build(reader);
            }
            List<SyndEntry> entries = feed.getEntries();

            System.out.printf("feed: %s has %d entries\n", url, entries.size());

            if (entries.size() == 0) {
                System.out.printf("EMPTY FEED: [%s]\n", url);
                return false;
            }

            for (SyndEntry entry : entries) {
                System.out.printf("%s : %s\n", entry.getTitle(), entry.getLink());
            }

        } catch (Exception e) {
            System.out.printf("FEED ERROR: [%s] : %s\n", url, e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns null on any failure and an empty list for a feed with no entries, so callers must
     * test for null; FeedsService.fetchAllFeeds skips such feeds.
     */
    public static List<SyndEntry> getEntries(String url) {
        try {
            URL feedSource = new URL(url);
            SyndFeedInput input = new SyndFeedInput();

            SyndFeed feed;
            try (XmlReader reader = new XmlReader(feedSource)) {
                feed = input.build(reader);
            }
            List<SyndEntry> entries = feed.getEntries();

            return entries;
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Yields the SHA-256 digest as 64 lowercase hex characters.
     */
    public static String sha256(final byte[] msg) {
        return DigestUtils.sha256Hex(msg);
    }
}
