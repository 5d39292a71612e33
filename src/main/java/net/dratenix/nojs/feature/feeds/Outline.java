/*
 * Holds one feed subscription taken from an outline: display text, title, type and feed address,
 * all fixed once built. Instances come only from the from factory, which copies the title into
 * text and sets the type to the rss constant.
 */
package net.dratenix.nojs.feature.feeds;

import java.net.URI;
import java.util.Objects;

public class Outline {


    private static final String RSS_TYPE = "rss";

    public final String text;
    public final String title;
    public final String type;
    public final String xmlUrl;

    /**
     * A null title, type or xmlUrl throws NullPointerException, and URI.create throws
     * IllegalArgumentException for an address that is not a valid URI. Either way no Outline is
     * built; text alone is left unchecked.
     */
    private Outline(String text, String title, String type, String xmlUrl) {
        Objects.requireNonNull(title);
        Objects.requireNonNull(type);
        Objects.requireNonNull(xmlUrl);
        URI.create(xmlUrl);

        this.text = text;
        this.title = title;
        this.type = type;
        this.xmlUrl = xmlUrl;
    }

    public static Outline from(String title, String xmlUrl)
    {
        return new Outline(title, title, RSS_TYPE, xmlUrl);
    }


    @Override
    public String toString() {
        return "Outline [text=" + text + ", title=" + title + ", type=" + type + ", xmlUrl=" + xmlUrl + "]";
    }
}
