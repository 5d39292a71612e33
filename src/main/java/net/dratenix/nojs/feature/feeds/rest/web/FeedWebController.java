/*
 * Serves the HTML feed listing at /r/feeds and passes the optional page query parameter to
 * Navigation.
 */
package net.dratenix.nojs.feature.feeds.rest.web;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.feature.feeds.paging.Navigation;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.shape.iam.Account;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/r/feeds")
public class FeedWebController {

    @GET
    @Path("/")
    public Response showFeeds(@Context HttpServletRequest request, @Context HttpServletResponse response,
                              @QueryParam("page") Integer page) {

        Account account = WebAuth.account(request);
        // The Host header serves both as the Navigation cache key and as the domain name, and it
        // includes the port when the client sends one. A missing page parameter arrives as null
        // and is treated as page 0.
        String hostname = request.getHeader("host");

        return ResponseHelper.raw(hostname, Navigation.of(hostname).withRoute(hostname, account, page));
    }
}
