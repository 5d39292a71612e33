/*
 * JAX-RS resource under /r/domain that serves the browser HTML pages of the domains feature. Each
 * handler reads the host header and resolves the signed-in account with WebAuth. When no account
 * is found, it answers with the not-found page. Otherwise it renders through the DomainsPage
 * cached for that host. Any exception is caught, recorded as a telemetry event with the message
 * appended, and also answered with the not-found page.
 */
package net.dratenix.nojs.feature.domains.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.feature.domains.pages.DomainsPage;
import net.dratenix.nojs.feature.domains.service.DomainsService;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/r/domain")
public class DomainsController {


  private final Telemetry telemetry = Telemetry.INSTANCE;

  private final DomainsService domService = DomainsService.INSTANCE;


  @GET
  @Path("/")
  @Produces("text/html")
  public Response listDomains(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    try {
      // The host header picks both the cached DomainsPage and the templates it was rendered from.
      String hostname = request.getHeader("host");
      final Account account = WebAuth.account(request);
      if (null == account) {
        telemetry.event("domain:error:account:null");
        // A missing account is answered as not found rather than as an auth error, in the same way
        // as the other two handlers.
        return ResponseHelper.errorPageNotFound(request.getHeader("host"), hostname);
      }
      return ResponseHelper.raw(hostname, DomainsPage.of(hostname).listDomains(account.id));

    } catch (Exception e) {
      // The message is appended with no separator, so a message "boom" yields the event
      // "domain:list:errorboom".
      telemetry.event("domain:list:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

  @GET
  @Path("/{domain}")
  @Produces("text/html")
  public Response displayDomain(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                @PathParam("domain") String domain) {
    try {
      final Account account = WebAuth.account(request);
      if (null == account) {
        telemetry.event("domain:error:account:null");
        return ResponseHelper.errorPageNotFound(request.getHeader("host"), domain);
      }
      // A domain the account does not own gets the same not-found page as a missing account, so
      // the response does not reveal whether the domain exists.
      if (!domService.ownsDomain(domain, account.id))
        return ResponseHelper.errorPageNotFound(request.getHeader("host"), domain);
      String hostname = request.getHeader("host");
      return ResponseHelper.raw(hostname, DomainsPage.of(hostname).displayDomain(domain));

    } catch (Exception e) {
      // Shares the list handler's event name, so telemetry does not separate the two handlers'
      // failures.
      telemetry.event("domain:list:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }

  @POST
  @Path("/add")
  @Produces("text/html")
  public Response addDomain(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    try {
      String hostname = request.getHeader("host");
      final Account account = WebAuth.account(request);
      if (null == account) {
        telemetry.event("domain:add:account:null");
        return ResponseHelper.errorPageNotFound(request.getHeader("host"), hostname);
      }
      // Reads the "domain" field posted by the form that DomainsPage.listDomains shows to accounts
      // without domains.
      String userDomain = request.getParameter("domain");
      domService.saveDomain(userDomain, account.id);
      // After saving, the handler renders the new domain's page directly instead of redirecting.
      // That page lists nothing until subdomains are uploaded through the API.
      return ResponseHelper.raw(hostname, DomainsPage.of(hostname).displayDomain(userDomain));

    } catch (Exception e) {
      telemetry.event("domain:add:error" + e.getMessage());
      return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
    }
  }


}
