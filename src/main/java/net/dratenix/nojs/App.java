/*
 * Registers the JAX-RS resource classes that Main deploys on the Undertow server;
 * @ApplicationPath("/") mounts them at the root, so a resource's own @Path such as "/r/login" is
 * its full URL path.
 */
package net.dratenix.nojs;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

import java.util.Set;

import net.dratenix.nojs.feature.activitypub.rest.api.ActivityPubApiController;
import net.dratenix.nojs.feature.activitypub.rest.web.ActivityPubController;
import net.dratenix.nojs.feature.activitypub.rest.web.WellKnownController;
import net.dratenix.nojs.feature.artifacts.rest.AdminArtifactsController;
import net.dratenix.nojs.feature.artifacts.rest.ApiArtifactsController;
import net.dratenix.nojs.feature.artifacts.rest.ArtifactsController;
import net.dratenix.nojs.feature.domains.rest.api.DomainsApiController;
import net.dratenix.nojs.feature.domains.rest.web.DomainsController;
import net.dratenix.nojs.feature.feeds.rest.api.FeedApiController;
import net.dratenix.nojs.feature.feeds.rest.web.FeedWebController;
import net.dratenix.nojs.feature.payments.stripe.rest.MerchantController;
import net.dratenix.shape.iam.rest.LoginController;

/**
 * Every controller of the program.
 */
@ApplicationPath("/")
public class App extends Application {

	/**
	 * Classes returned here, not instances, are created by the JAX-RS runtime per request by
	 * default, so a field set on a controller does not carry over to the next request.
	 */
	@Override
	public Set<Class<?>> getClasses() {
		// Set.of throws IllegalArgumentException on a duplicate element, so listing a class twice
		// makes deployment fail.
		return Set.of(
				LoginController.class,
				AdminArtifactsController.class,
				ApiArtifactsController.class,
				ArtifactsController.class,
				ActivityPubApiController.class,
				ActivityPubController.class,
				WellKnownController.class,
				DomainsApiController.class,
				DomainsController.class,
				FeedApiController.class,
				FeedWebController.class,
				MerchantController.class);
	}
}
