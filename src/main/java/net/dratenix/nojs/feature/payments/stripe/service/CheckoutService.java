/*
 * Builds Stripe Checkout session parameters and creates sessions through the Stripe SDK. Both
 * builders produce one card-paid line item with quantity one, in euros, with tax added on top of
 * the unit price, and the same success and cancel redirects. prepareCreateParams uses a fixed
 * price of 200, while singleProduct takes the product and amount from the caller. Callers go
 * through INSTANCE, which is built when the class loads and reads the config file through its own
 * StripeSetup.
 */
package net.dratenix.nojs.feature.payments.stripe.service;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.checkout.Session;
import com.stripe.param.checkout.SessionCreateParams;

import net.dratenix.configure.AppConfiguration;
import net.dratenix.nojs.AppContext;
import net.dratenix.shape.data.api.IPersistenceManager;

public class CheckoutService {

    
    private final AppConfiguration setup;

    private static final String DEFAULT_CURRENCY = "eur";

    /**
     * Constructs a second StripeSetup, separate from the controller's, so the config file is read
     * again here and any failure aborts class initialisation.
     */
    public static final CheckoutService INSTANCE = new CheckoutService(AppContext.getAppConfiguration(),new StripeSetup() );

    
    private final StripeSetup stripeSetup;
    
    private IPersistenceManager persistenceManager = AppContext.persistenceManager();

    private CheckoutService(AppConfiguration setup, StripeSetup stripeSetup) {
      
        this.setup = setup;
        this.stripeSetup = stripeSetup;
    }
    
    /**
     * Session.create sends the parameters to Stripe's API using the static key set while building
     * them, and throws StripeException on any API or network failure.
     */
    public Session createStripeSession(String idAccount) throws StripeException {

        return Session.create(this.prepareCreateParams(idAccount));
    }
    
    public Session createStripeSessionWithOneProduct(String productName, long unitAmount) throws StripeException {

        return Session.create(this.singleProduct(productName, unitAmount));
    }
    

    public SessionCreateParams prepareCreateParams(String idAccount) {

        // Must be set before Session.create runs, because the SDK reads this static key rather
        // than anything stored in the parameters.
        Stripe.apiKey = stripeSetup.secretApiKey;

        SessionCreateParams.Builder builder = SessionCreateParams.builder()
            .addPaymentMethodType(SessionCreateParams.PaymentMethodType.CARD);

            builder.addLineItem(
                    SessionCreateParams.LineItem.builder()
                    .setPriceData(
                            SessionCreateParams.LineItem.PriceData.builder()
                                .setCurrency(DEFAULT_CURRENCY)
                                .setProduct("Some product")
                                .setTaxBehavior(SessionCreateParams.LineItem.PriceData.TaxBehavior.EXCLUSIVE)
                                .setUnitAmount(200L)
                                .build()
                        )
                      .setQuantity(1L)
                      .build());
            
       

        // Stripe replaces {CHECKOUT_SESSION_ID} with the created session's id when redirecting
        // after payment.
        builder.setSuccessUrl("https://example.com/success?session_id={CHECKOUT_SESSION_ID}")
                    .setCancelUrl("https://example.com/cancel");

        return builder.build();
    }
    
    public SessionCreateParams singleProduct(String productName, long unitAmount) {

        Stripe.apiKey = stripeSetup.secretApiKey;

        SessionCreateParams.Builder builder = SessionCreateParams.builder()
            .addPaymentMethodType(SessionCreateParams.PaymentMethodType.CARD);

            builder.addLineItem(
                    SessionCreateParams.LineItem.builder()
                    .setPriceData(
                            SessionCreateParams.LineItem.PriceData.builder()
                                .setCurrency(DEFAULT_CURRENCY)
                                .setProduct(productName)
                                .setTaxBehavior(SessionCreateParams.LineItem.PriceData.TaxBehavior.EXCLUSIVE)
                                .setUnitAmount(unitAmount)
                                .build()
                        )
                      .setQuantity(1L)
                      .build());
            
       

        builder.setSuccessUrl("https://example.com/success?session_id={CHECKOUT_SESSION_ID}")
                    .setCancelUrl("https://example.com/cancel");

        return builder.build();
    }

}
