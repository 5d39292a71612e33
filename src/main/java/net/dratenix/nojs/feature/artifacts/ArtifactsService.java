/*
 * Stores each uploaded file on disk under its SHA-256 hash and records every upload as its own
 * art_upload row with id, hash, file name, domain, owner and publication time. Identical content
 * therefore shares one stored file across several rows, and lookups by hash or name return the
 * first row in the requested domain. The of method creates the single instance with the base
 * directory, and later calls return that instance unchanged. Read access goes to the owner or to
 * accounts granted through ArtifactPermissionsManager.
 */
package net.dratenix.nojs.feature.artifacts;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.auth.ArtifactPermissionsManager;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.feature.artifacts.service.LogService;
import net.dratenix.nojs.rest.helper.Hashes;
import net.dratenix.nojs.rest.helper.UploadFileHelper;
import net.dratenix.nojs.utils.Domain;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.iam.Account;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;

public class ArtifactsService {

	public static ArtifactsService INSTANCE;

	private final String artifactsMainPath;

	private BackendPersistenceManager pm = AppContext.persistenceManager();

	public static ArtifactsService of(String artifactsMainPath) {
		if (INSTANCE == null) 
			INSTANCE = new ArtifactsService(artifactsMainPath);
		return INSTANCE;
	}
	
	private ArtifactsService(String artifactsMainPath) {
		Objects.requireNonNull(artifactsMainPath);
		this.artifactsMainPath = artifactsMainPath;
	}

	/**
	 * mkdir creates only the last path level, so the parent of artifactsMainPath must already
	 * exist; its boolean result is ignored.
	 */
	private void initializeHomeDir() {
		File d = new File(artifactsMainPath);
		if (!d.exists()) {
			d.mkdir();
		}
	}

	/**
	 * Rows with the same hash in other domains are skipped; null means no upload of this hash
	 * exists in the domain.
	 */
	public String retrieveOriginalFileName(String fileHash, String idDomain) {
		List<IDto> names = pm.query("select id_domain, filename from art_upload where filehash='%s'", fileHash);
		for (IDto name : names) {
			if (name.get("id_domain").equals(idDomain))
				return name.get("filename").toString();
		}
		return null;
	}
	
	public IDto retrieveOriginalFile(String fileHash, String idDomain) {
		List<IDto> names = pm.query("select id, filehash, id_domain, filename from art_upload where filehash='%s'", fileHash);
		for (IDto name : names) {
			if (name.get("id_domain").equals(idDomain))
				return name;
		}
		return null;
	}

	public IDto retrieveOriginalFileById(String id) {
		List<IDto> files = pm.select("select id, filehash, id_domain, filename, id_owner from art_upload where id=?", id);
		if (files.isEmpty()) {
			return null;
		}
		return files.get(0);
	}

	/**
	 * True only when more than one row points at the hash; it must be called before the row is
	 * deleted, because deleting the row lowers the count.
	 */
	public boolean isFileHashShared(String fileHash) {
		return pm.select("select id from art_upload where filehash=?", fileHash).size() > 1;
	}

	public boolean canReadFile(String fileHash, String idDomain, String idAccount) {
		// Only uploads of this hash in this domain count. The owner passes directly, while other
		// accounts need a permission row for that upload's id. idAccount must not be null.
		for (IDto file : pm.select("select id, id_owner from art_upload where filehash=? and id_domain=?", fileHash, idDomain)) {
			if (idAccount.equals(file.get("id_owner")) || ArtifactPermissionsManager.instance().canReadArtifact(file.get("id"), idAccount))
				return true;
		}
		return false;
	}

	public void deleteById(String id) {
		pm.execute("DELETE from art_upload where id='%s'",id);
	}
	
	public String retrieveHash(String filename, String idDomain) {
		List<IDto> names = pm.select("select id_domain, filehash, filename from art_upload where filename=?", filename);
		for (IDto name : names) {
			if (name.get("id_domain").equals(idDomain))
				return name.get("filehash").toString();
		}
		return null;
	}

	public String retrieveArtifactId(String filename, String idDomain) {
		LogService.instance().debug("Retrieving artifact id from " + filename + "and id_domain "+ idDomain);
		List<IDto> uploads = pm.select("select id, id_domain, filehash, filename from art_upload where filename=?", filename);
		for (IDto singleFile : uploads) {
			if (singleFile.get("id_domain").equals(idDomain))
				return singleFile.get("id").toString();
		}
		return null;
	}

	/**
	 * The page argument is not used here, and the whole filtered list is returned.
	 */
	public List<IDto> retrieveFilesList(String idDomain, Account account, Integer page) {
		// Only by account
		List<IDto> names = pm.query("select id, id_domain, filename from art_upload where id_owner='%s'", account.id);
		ArrayList<IDto> pageList = new ArrayList<>();
		for (IDto name : names) {
			if (name.get("id_domain").equals(idDomain))
				pageList.add(name);
		}
		return pageList;
	}

	public void uploadData(String hostname, String idAccount, List<InputPart> inputParts, String mountpoint) {
		this.initializeHomeDir();
		String idDomain = Domain.of(hostname).id;
		for (InputPart inputPart : inputParts) {
			try {
				MultivaluedMap<String, String> header = inputPart.getHeaders();
				String fileName = "";
				// The mountpoint is prefixed as is, with no separator added: docs/ and a.txt give
				// docs/a.txt.
				if (null != mountpoint && (!mountpoint.isEmpty()))
					fileName = mountpoint + UploadFileHelper.getFileName(header);
				else
					fileName = UploadFileHelper.getFileName(header);

				// The whole body is read into memory, so the hash and the write use the same
				// bytes; identical content hashes to the same path and rewrites the same file.
				byte[] bytes = inputPart.getBody(InputStream.class, null).readAllBytes();
				String fileHash = Hashes.sha256(bytes);
				String idUpload = UUID.randomUUID().toString();
				// constructs upload file path
				UploadFileHelper.writeFile(bytes, artifactsMainPath + "/" + fileHash);
				// Each part gets its own row with a fresh UUID, even when its content matches an
				// earlier upload.
				pm.update("insert into art_upload (id,filehash,filename,id_domain,id_owner,pubdate) values(?,?,?,?,?,?)",
						idUpload, fileHash, fileName, idDomain, idAccount, TimeUtils.epochString());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public String guessFileType(String fn) {
		return URLConnection.guessContentTypeFromName(fn);
	}
}
