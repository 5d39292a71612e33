package net.dratenix.nojs.feature.activitypub.service;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebFingerService handles generation of WebFinger JSON responses,
 * which are used to help clients discover information about users,
 * like their ActivityPub profile endpoints.
 */
public class WebFingerService {
    // Singleton instance of the service
    public static final WebFingerService INSTANCE = new WebFingerService();

    // Private constructor to enforce singleton usage
    private WebFingerService() {}

    /**
     * Generates a WebFinger JSON response for a given subject.
     *
     * @param domain  the domain (e.g., "example.com") of the server
     * @param subject the subject being queried, typically in the format "acct:user@domain"
     * @return a JSON string representing the WebFinger response
     */
    public String webFinger(String domain, String subject) {
        // Create the root JSON object representing the WebFinger response
        JSONObject webFingerObject = new JSONObject();

        // Set the subject field of the WebFinger response
        webFingerObject.put("subject", subject);

        // Create a link object pointing to the ActivityPub actor URL
        final JSONObject linkObject = new JSONObject();
        linkObject.put("rel", "self"); // Relation type is "self" to indicate the actor’s URL
        linkObject.put("type", "application/activity+json"); // MIME type for ActivityPub JSON
        linkObject.put("href", resolveActorUrl(domain, subject)); // Resolve the actor’s profile URL

        // Add the link object to a JSON array
        final JSONArray linksArray = new JSONArray();
        linksArray.put(linkObject);

        // Attach the links array to the main WebFinger object
        webFingerObject.put("links", linksArray);

        // Return the final WebFinger JSON as a string
        return webFingerObject.toString();
    }

    /**
     * Resolves the ActivityPub actor URL from the subject and domain.
     *
     * @param domain  the domain of the server
     * @param subject the WebFinger subject (e.g., "acct:user@domain")
     * @return the fully qualified ActivityPub actor URL
     */
    private String resolveActorUrl(String domain, String subject) {
        // Take the user: the part between the first colon and the "@" of the subject string
        final String acctValue = subject.split(":")[1].split("@")[0];

        // Construct the full actor URL using the domain and account value
        return "https://" + domain + "/apub/" + acctValue;
    }
}
