package net.dratenix.nojs.feature.activitypub.service;

import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.feature.activitypub.ActivityPubType;

import org.json.JSONObject;

public class ActivityPubComposer {
    /**
     * Constructs an ActivityPub Actor representation in JSON format.
     *
     * @param idActor           The full URL ID of the actor (e.g. "https://example.com/users/alice")
     * @param preferredUsername The username of the actor (e.g. "alice")
     * @param publicKeyPem      The actor's public key in PEM format (base64 encoded string input)
     * @return A JSON string representing the ActivityPub actor
     */
    public static String actor(String idActor, String preferredUsername, String publicKeyPem) {

        // Create the root JSON object for the actor
        JSONObject actorObject = new JSONObject();

        // Define the required ActivityStreams contexts for the actor
        List<String> apContext = List.of(
                "https://www.w3.org/ns/activitystreams",
                "https://w3id.org/security/v1" // Required for including publicKey block
        );

        // Set the @context and basic actor properties
        actorObject.put("@context", apContext);
        actorObject.put("id", idActor); // Unique identifier for the actor
        actorObject.put("type", ActivityPubType.Person.name()); // Specifies that this actor is a Person
        actorObject.put("preferredUsername", preferredUsername); // Human-readable username
        actorObject.put("inbox", idActor + "/inbox"); // Inbox URL for receiving activities

        // Construct the publicKey block
        JSONObject publicKeyObject = new JSONObject();
        publicKeyObject.put("id", idActor + "#main-key"); // Key identifier (usually "#main-key")
        publicKeyObject.put("owner", idActor); // Owner of the public key (actor URL)

        // Decode the provided base64-encoded PEM string and add it to the JSON object
        publicKeyObject.put("publicKeyPem", new String(Base64.getDecoder().decode(publicKeyPem)));

        // Add the publicKey object to the actor JSON
        actorObject.put("publicKey", publicKeyObject);

        // Convert the actor object to a JSON string and return
        return actorObject.toString();
    }

	public static JSONObject note(String baseUrl, String socialuser, String recipientInBox, String message) {
		String senderIdActor = baseUrl + "/apub/" + socialuser;

		JSONObject noteObject = new JSONObject();

		System.out.printf("baseUrl: %s socialuser: %s recipientInBox: %s message: %s\n",
				baseUrl, socialuser, recipientInBox, message);

		// Generate unique IDs for the note object and for the Create activity wrapping it
		String noteId = UUID.randomUUID().toString();
		String createNoteId = "create-" + noteId;

		noteObject.put("@context", "https://www.w3.org/ns/activitystreams");
		noteObject.put("id", baseUrl + "/apub/" + createNoteId);
		noteObject.put("type", ActivityPubType.Create.name());
		noteObject.put("actor", senderIdActor);

		JSONObject objectItem = new JSONObject();
		objectItem.put("id", baseUrl + "/apub/" + noteId);
		objectItem.put("type", ActivityPubType.Note.name());
		objectItem.put("published", Instant.now());
		objectItem.put("attributedTo", senderIdActor);
		// In-reply-to is optional, so we leave it as empty string
		objectItem.put("inReplyTo", "");
		objectItem.put("content", message);
		objectItem.put("to", recipientInBox);

		noteObject.put("object", objectItem);

		return noteObject;
	}
}
