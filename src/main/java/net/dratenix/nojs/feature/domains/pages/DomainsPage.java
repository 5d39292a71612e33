/*
 * Renders the HTML pages of the domains feature for one request host, placing generated navigation
 * links and body content between a header and footer taken from that host's templates. Pages are
 * cached per hostname in a shared concurrent map, so header and footer are rendered once on first
 * use and reused afterwards. Each render method builds navbar links from the host's routes, asks
 * DomainsService for rows, and writes them into the page body.
 */
package net.dratenix.nojs.feature.domains.pages;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.Template;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.feature.domains.service.DomainsService;
import net.dratenix.nojs.pages.Route;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.data.api.IDto;

import org.apache.commons.text.StringEscapeUtils;

public class DomainsPage {

    /**
     * Holds one page per hostname; computeIfAbsent builds an entry at most once per key, even
     * under concurrent requests.
     */
    private static final Map<String, DomainsPage> instance = new ConcurrentHashMap<>();


    /**
     * Creates the page on first request with the host's domain description as title and the
     * current app style. Later calls return the cached page, so later changes to the description
     * or style do not show until a new instance is built.
     */
    public static final DomainsPage of(String hostname) {

        return instance.computeIfAbsent(hostname, (k) -> new DomainsPage(hostname, Domain.of(hostname).description, AppContext.getStyle()));
    }

    public final String hostname;
    public final String header;
    public final String footer;

    /**
     * Template values used by the constructor, holding "title" and "style" when header and footer
     * are rendered.
     */
    private Map<String, String> params = new HashMap<>();

    private BackendPersistenceManager persistenceManager = AppContext.persistenceManager();
    private DomainsService service = DomainsService.INSTANCE;

    private DomainsPage(String hostname, String title, String style) {

        this.hostname = hostname;
        params.put("title", title);
        params.put("style", style);
        // Header and footer are rendered once here. This relies on params already holding title
        // and style from the two puts above.
        header = Template.from(Resources.template(this.getClass(), hostname, "header.html")).render(params);
        footer = Template.from(Resources.template(this.getClass(), hostname, "footer.html")).render(params);
    }

    /**
     * Navbar links are collected in builder and the body in sb. The page is joined as header,
     * links, body, footer, and that order matters because sb starts by closing the nav and header
     * elements.
     */
    public String displayDomain(String domain) {
        Route routes = Route.from(hostname);
        List<String> availableRoutes = routes.values();

        StringBuilder builder = new StringBuilder();

        builder.append("\n");
        StringBuilder sb = new StringBuilder();

        for (String route : availableRoutes) {
            builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
        }
        sb.append("</nav></div></header><main>");
        sb.append("<div class=\"about\">");
        List<IDto> subdomains = service.listSubDomains(domain);
        // Each subdomain becomes a collapsible details block with its HTML-escaped name as the
        // summary and its escaped IP below it. With no rows, the body is an empty about div.
        for (IDto sub : subdomains) {
            sb.append("\n<details>\n")
                    .append("<summary>").append(StringEscapeUtils.escapeHtml4(sub.get("subdomain"))).append("</summary>\n")
                    .append("<p>" + StringEscapeUtils.escapeHtml4(sub.get("ip")) + "</p>")
                    .append("</details>");
        }
        sb.append("</div>");
        return header + builder.toString() + sb.toString() + footer;

    }


    /**
     * Uses the same layout as displayDomain, but lists the account's domains as links to
     * /r/domain/{domain}, which the web controller's displayDomain serves.
     */
    public String listDomains(String idAccount) {
        Route routes = Route.from(hostname);
        List<String> availableRoutes = routes.values();

        StringBuilder builder = new StringBuilder();

        builder.append("\n");
        StringBuilder sb = new StringBuilder();

        for (String route : availableRoutes) {
            builder.append("<a href=\"/" + route + "\" class=\"navbar-link\">" + routes.description(route) + "</a>\n");
        }
        sb.append("</nav></div></header><main>");
        sb.append("<div class=\"about\">");
        List<IDto> domains = service.listDomains(idAccount);
        for (IDto sub : domains) {
            sb.append("<a href=\"/r/domain/" + sub.get("domain") + "\" >" + sub.get("domain") + "</a>")
                    .append("<br/>");
        }
        // An account with no domain yet gets a form that posts the field "domain" to
        // /r/domain/add. Once one domain is stored, the form stops appearing.
        if (domains.size() == 0) {
            String form =
                    "<h1>Add Your Domain</h1>\n" +
                            "<form id=\"domainadd\" action=\"/r/domain/add\" method=\"post\" >\n" +
                            "\n" +
                            "<label  class=\"survey-question\" for=\"domain\">Domain:</label>\n" +
                            "<input type=\"text\" id=\"domain\" name=\"domain\"></input>\n" +
                            "<br/><br/>\n" +
                            "<button type=\"submit\" form=\"domainadd\" value=\"Save\">Save</button>\n" +
                            "</form>\n";
            sb.append(form);
        }
        sb.append("</div>");
        return header + builder.toString() + sb.toString() + footer;
    }


}
