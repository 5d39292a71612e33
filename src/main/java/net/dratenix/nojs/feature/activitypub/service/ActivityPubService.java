/*
 * Keeps per-user RSA keypairs as content records tagged "secret:keypair", under the codes
 * "secret:keypair:private_<user>" and "secret:keypair:public_<user>". The private record's
 * id_owner decides ownership, and the public record feeds the actor document. createNoteObject
 * signs an outgoing Create activity with the stored private key and posts it to the recipient
 * inbox. A keypair must be initialized before an actor can be displayed or a note sent.
 */
package net.dratenix.nojs.feature.activitypub.service;

import java.net.URI;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Locale;

import net.dratenix.httpclient.Rest;
import net.dratenix.nojs.feature.activitypub.RsaHelper;
import net.dratenix.nojs.feature.activitypub.RsaKeypair;
import net.dratenix.nojs.services.joc.DataReaderService;
import net.dratenix.nojs.services.joc.DataWriterService;
import net.dratenix.shape.data.api.IDto;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.json.JSONObject;

public class ActivityPubService {
	public static final ActivityPubService INSTANCE = new ActivityPubService();

	public static final String ACTIVITY_PUB_BASE_URL = "https://social.example";
	public static final String ACTIVITY_PUB_TAG = "secret:keypair";

	private ActivityPubService() {
		// No public constructor: we avoid people playing with our Singleton
	}

	public String displayActor(String domain, String socialuser) {
		// The private record is read only to confirm that the pair is complete. If either record
		// is missing, the method returns null instead of throwing.
		IDto privateKey = DataReaderService.INSTANCE.retrieveContent(domain, ACTIVITY_PUB_TAG + ":private_" + socialuser, ACTIVITY_PUB_TAG);
		IDto publicKey = DataReaderService.INSTANCE.retrieveContent(domain, ACTIVITY_PUB_TAG + ":public_" + socialuser, ACTIVITY_PUB_TAG);

		if (null != privateKey && null != publicKey) {
			String idActor = ACTIVITY_PUB_BASE_URL + "/apub/" + socialuser;
			// The stored content is Base64 text, and ActivityPubComposer.actor decodes it back to
			// the PEM.
			return ActivityPubComposer.actor(idActor, socialuser, publicKey.get("content"));
		} else {
			System.out.println("privateKey or publicKey is null");
			return null;
		}
	}

	public String ownerOf(String domain, String socialuser) {
		IDto privateKey = DataReaderService.INSTANCE.retrieveContent(domain, ACTIVITY_PUB_TAG + ":private_" + socialuser, ACTIVITY_PUB_TAG);
		// The owner is the account that wrote the private key record. A null result means no
		// keypair exists yet.
		return null == privateKey ? null : privateKey.get("id_owner");
	}

	public void initializeKeypair(String domain, String username, String idAccount) throws Exception {
		RsaKeypair keypair = RsaHelper.generateKeypair();

		storePrivateKey(domain, username, idAccount, keypair);
		storePublicKey(domain, username, idAccount, keypair);
	}

	private void storePrivateKey(String domain, String username, String idAccount, RsaKeypair keypair) {
		Hashtable<String, String> item = new Hashtable<>();
		item.put("tag", ACTIVITY_PUB_TAG);
		item.put("code", ACTIVITY_PUB_TAG + ":private_" + username);
		// Key text is Base64-encoded before it is stored, and displayActor decodes the public
		// copy.
		String encoded = Base64.getEncoder().encodeToString(keypair.getPrivateKeyNoNewlines().getBytes());
		item.put("content", encoded);
		item.put("domain", domain);
		DataWriterService.INSTANCE.writeContent(item, idAccount);
	}

	private void storePublicKey(String domain, String username, String idAccount, RsaKeypair keypair) {
		Hashtable<String, String> item = new Hashtable<>();
		item.put("tag", ACTIVITY_PUB_TAG);
		item.put("code", ACTIVITY_PUB_TAG + ":public_" + username);
		String encoded = Base64.getEncoder().encodeToString(keypair.getPublicKeyNoNewlines().getBytes());
		item.put("content", encoded);
		item.put("domain", domain);
		DataWriterService.INSTANCE.writeContent(item, idAccount);
	}

	public void createNoteObject(String domain, String recipient, String socialuser, String message) {
		String endpoint = URI.create(recipient).getRawPath();

		System.out.printf("Received domain: %s recipient: %s socialuser: %s message: %s",
				domain, recipient, socialuser, message);

		JSONObject noteAsJsonObject = ActivityPubComposer.note(ACTIVITY_PUB_BASE_URL, socialuser, recipient, message);
		// The date uses the HTTP-date form, in UTC with English day and month names. The same
		// string goes into the Date header and into the signed text, so the two match.
		String postDate = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
		System.out.printf("json: %s postDate: %s\n", noteAsJsonObject, postDate);

		// This throws NullPointerException when no private key is stored. The bytes passed to
		// SignatureUtils are the stored Base64 text.
		String privateKey = DataReaderService.INSTANCE.retrieveContent(domain, ACTIVITY_PUB_TAG + ":private_" + socialuser, ACTIVITY_PUB_TAG).get("content");
		System.out.println("2");
		String signingString = String.format("(request-target): post %s\nhost: %s\ndate: %s", endpoint, URI.create(recipient).getAuthority(), postDate);

		byte[] signature = SignatureUtils.sign(privateKey.getBytes(), signingString);

		// The keyId equals the publicKey id "#main-key" in the actor document. The headers value
		// lists the signed lines in the same order as signingString.
		String header = "keyId=\"" + ACTIVITY_PUB_BASE_URL + "/apub/" + socialuser + "#main-key\"," +
				"headers=\"(request-target) host date\"," +
				"signature=\"" + new String(signature) + "\"";

		System.out.println("3");

		ImmutablePair<String, String> dateHeader = new ImmutablePair<>("Date", postDate);
		ImmutablePair<String, String> signatureHeader = new ImmutablePair<>("Signature", header);

		System.out.println("4");
		String response = Rest.postWithSignatureHeaders(recipient, noteAsJsonObject, dateHeader, signatureHeader);
		System.out.println(response);
	}
}
