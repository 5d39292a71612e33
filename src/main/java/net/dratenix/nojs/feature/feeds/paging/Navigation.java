/*
 * Builds the HTML of the paged feed listing for each hostname. Instances are cached per hostname,
 * and each renders the header and footer templates once, using the domain description as title and
 * the app style. withRoute renders a second header with a fixed title, then fullIndex joins that
 * header, a navbar of routes, the page content and the cached footer. The paging links read
 * Pages.maxPage, which Pages.load sets, so getIndex loads the page before render builds the links.
 */
package net.dratenix.nojs.feature.feeds.paging;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.pages.PageBuilder;
import net.dratenix.nojs.pages.Route;
import net.dratenix.nojs.pages.sorting.Direction;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.LoginService;

import org.apache.commons.text.StringEscapeUtils;

public class Navigation {


    /**
     * Holds one Navigation per hostname for the life of the process. Entries are never removed.
     */
    private static final Map<String, Navigation> instance = new ConcurrentHashMap<>();


    public final String header;
    public final String footer;

    private final String hostname;
    /**
     * Used only by the constructor to fill the header and footer templates.
     */
    private Map<String, String> params = new HashMap<>();

    private Navigation(String hostname, String title, String style) {
        this.hostname = hostname;
        this.params.put("title", title);
        this.params.put("style", style);
        this.header = Template.from(Resources.template(getClass(), hostname, "header.html")).render(params);
        this.footer = Template.from(Resources.template(getClass(), hostname, "footer.html")).render(params);
    }

    public final static Navigation of(String hostname) {
        // ConcurrentHashMap.computeIfAbsent runs the factory at most once per key, so the
        // templates for a hostname are loaded only on its first request.
        return instance.computeIfAbsent(hostname, k -> new Navigation(hostname, Domain.of(hostname).description, AppContext.getStyle()));
    }

    /**
     * A null page becomes 0. The header and footer parameters shadow the fields of the same name,
     * and the page content is built before the navbar, although it is appended after it.
     */
    public String fullIndex(String header, String footer, String domainName, Account account, Integer page) {
        Route routes = Route.from(domainName);
        if (null == page) {
            page = 0;
        }

        String content = getIndex(domainName, account, Direction.DESCENDING, page);

        List<String> availableRoutes = routes.values();
        StringBuilder builder = new StringBuilder();
        // The user toolbar is added only for a signed-in account; with a null account it is left
        // out.
        if (null != account) {
            builder.append("<div class=\"user-toolbar\">User: [<b>" + LoginService.INSTANCE.userNickname(account) + "</b>]</div>");
        }

        builder.append("\n");
        // Adds one link per route, with href "/" plus the route and the route's description as its
        // text.
        for (String route : availableRoutes) {
            builder.append("<a href=\"/").append(route).append("\"").append(" class=\"navbar-link\">").append(routes.description(route)).append("</a>")
                    .append("\n");
        }

        // Closes the nav, div and header elements that the header markup leaves open, then opens
        // main for the content.
        builder.append("\n</nav>\n</div>\t\t</header>\n<main>");


        return header + builder.toString() + content + footer;
    }

    /**
     * Hosts without a config directory get the not-configured page instead. Otherwise the header
     * is rendered again from this instance's hostname with the fixed title, while the footer is
     * the one cached at construction.
     */
    public String withRoute(String domainName, Account account, Integer page) {
        if (!Resources.isDomainConfigDirPresent(getClass(), domainName)) {
            return PageBuilder.of(domainName).notConfiguredHost(domainName);
        }

        HashMap<String, String> localParams = new HashMap<>();
        String title = "Engineering Feed";
        localParams.put("title", title);
        localParams.put("style", AppContext.getStyle());

        String header = Template.from(Resources.template(getClass(), hostname, "header.html")).render(localParams);

        return fullIndex(header, this.footer, domainName, account, page);
    }

    /**
     * Pages.load also recomputes Pages.maxPage, which the paging links in render depend on.
     */
    private String getIndex(String domainName, Account account, Direction direction, Integer page) {
        List<IDto> entries = Pages.load(page);

        return render(entries, page);
    }

    private String render(List<IDto> entries, Integer page) {
        StringBuilder b = new StringBuilder();
        b.append("<div class=\"about\">\n");


        b.append("<h1>Engineering Feed</h1>");
        for (IDto dto : entries) {
            // Each entry becomes one line: its created value, then a link whose href and text are
            // HTML-escaped.
            b.append("<br/>").append(dto.get("created") + " ").append("<a href=\"" + StringEscapeUtils.escapeHtml4(dto.get("link")) + "\">" + StringEscapeUtils.escapeHtml4(dto.get("title")) + "</a><br/>\n");
        }


        // The links target /r/feeds, the path FeedWebController serves.
        b.append(simpleNavigation("r/feeds", page));
        b.append("</div>\n");
        b.append("<br/><br/>");

        return b.toString();
    }

    /**
     * A previous link appears only when page is above 0, and a next link only when page is below
     * maxPage. With 31 entries maxPage is 2, so page 0 shows only next and page 2 only previous.
     * With no entries maxPage is -1, so page 0 shows neither.
     */
    private String simpleNavigation(String tag, Integer page) {
        StringBuffer b = new StringBuffer();
        final int maxPage = Pages.maxPage;


        b.append("<br/><center>");
        if (page > 0) {
            b.append("<a href=\"").append("/" + tag + "?page=").append(page - 1).append("\" title=\"previous\" accesskey=\"p\">")
                    .append("<i class=\"fa fa-arrow-left\"></i>")
                    .append("</a> ");
        }
        if (page < maxPage) {
            b.append("<a href=\"").append("/" + tag + "?page=").append(page + 1).append("\" title=\"next\" accesskey=\"n\">")
                    .append("<i class=\"fa fa-arrow-right\"></i>")
                    .append("</a> ");
        }

        b.append("</center>");


        return b.toString();

    }
}
