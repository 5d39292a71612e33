/*
 * Serves a card-checkout flow under /merchant. createSession asks the shared CheckoutService to
 * open a Stripe Checkout session for the logged-in account and returns its id; getStripeKey
 * returns the publishable key from the config file; checkout renders the HTML page.
 */
package net.dratenix.nojs.feature.payments.stripe.rest;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.checkout.Session;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import net.dratenix.nojs.feature.payments.stripe.service.CheckoutService;
import net.dratenix.nojs.feature.payments.stripe.service.StripeSetup;
import net.dratenix.nojs.pages.PageBuilder;
import net.dratenix.nojs.rest.helper.ResponseHelper;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.WebAuth;

@Path("/merchant")
public class MerchantController {

    /**
     * Built when the class loads, so a config file with a missing key fails class initialisation.
     */
    private static final StripeSetup stripeSetup = new StripeSetup();

    private CheckoutService checkoutService;

    public MerchantController() {
        this.checkoutService = CheckoutService.INSTANCE;
    }

    @GET
    @Path("/create-session")
    @Produces("application/json")
    public Response createSession(@Context HttpServletRequest request) throws StripeException {
        // Sets the process-wide static key that Session.create reads, affecting every later Stripe
        // call in the JVM.
        Stripe.apiKey = stripeSetup.secretApiKey;
        // getSession() creates a session when none exists, so an anonymous caller gets no account
        // attribute and falls through to the empty key.
        var idAccount = (String) request.getSession().getAttribute(WebAuth.SESSION_ACCOUNT);
        if (null != idAccount) {
            var stripeSession = checkoutService.createStripeSession(idAccount);
            // For a session id abc the body is { "session-key":"abc"}.
            return Response.status(Response.Status.OK).entity("{ \"session-key\":\"" + stripeSession.getId() + "\"}").build();
        }
        // A caller who is not logged in still gets status 200, with an empty key.
        return Response.status(Response.Status.OK).entity("{ \"session-key\":\"\"}").build();
    }

    @GET
    @Path("/stripe-key")
    @Produces("application/json")
    public Response getStripeKey(@Context HttpServletRequest request) throws IOException {
        return Response.status(Response.Status.OK).entity("{ \"stripe-key\":\"" + stripeSetup.publishableKey + "\"}").build();
    }

    @GET
    @Path("/checkout")
    @Produces({"text/html"})
    public Response checkout(@Context HttpServletRequest request) throws IOException {
        try {
            String hostname = request.getHeader("host");
            // The Host header feeds both the page builder and the response headers; the policy
            // lets scripts and frames load only from self and js.stripe.com.
            return ResponseHelper.rawWithHeaderCSPAndCORS(hostname, PageBuilder.of(hostname).checkout(),
                    "default-src 'self'; script-src 'self' js.stripe.com ; img-src 'self'; style-src 'self' 'unsafe-inline'; font-src 'self'; form-action 'self'; frame-src js.stripe.com; report-to default");

        } catch (Exception e) {
            return ResponseHelper.errorPageNotFound(request.getHeader("host"), e);
        } finally {
            // Runs on both the success and failure paths, so each request records one checkout
            // event.
            Telemetry.INSTANCE.event("checkout");
        }
    }
    

}
