/*
 * Exposes two feed import endpoints under /feed, each of which hands the work to FeedsService and
 * answers 201 with the body "OK".
 */
package net.dratenix.nojs.feature.feeds.rest.api;

import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import net.dratenix.nojs.feature.feeds.service.FeedsService;

@Path("/feed")
@Tag(name = "feed", description = "Import Feed Data")
public class FeedApiController {

    /**
     * POST /feed/opml passes the raw request body to importOpml as OPML text. Because importOpml
     * skips outlines whose insert fails, the reply gives no count of the rows stored.
     */
    @POST
    @Path("/opml")
    public Response saveOpmlFeeds(@Context HttpServletRequest request, @Context HttpServletResponse response, String opml) {
        FeedsService.INSTANCE.importOpml(opml);
        return Response.status(Response.Status.CREATED).entity("OK").build();
    }

    /**
     * GET /feed/fetch reads every stored feed inside the request, so the response comes only after
     * all of them are processed.
     */
    @GET
    @Path("/fetch")
    public Response fetchAllFeeds(@Context HttpServletRequest request, @Context HttpServletResponse response, String opml) {
        FeedsService.INSTANCE.fetchAllFeeds();
        return Response.status(Response.Status.CREATED).entity("OK").build();
    }
}
