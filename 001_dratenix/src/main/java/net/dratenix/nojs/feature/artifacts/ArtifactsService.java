package net.dratenix.nojs.feature.artifacts;

import jakarta.ws.rs.core.MultivaluedMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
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

	private void initializeHomeDir() {
		File d = new File(artifactsMainPath);
		if (!d.exists()) {
			d.mkdir();
		}
	}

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
		List<IDto> files = pm.query("select id, filehash, id_domain, filename from art_upload where id='%s'", id);
		if (files.isEmpty()) {
			return null;
		}
		return files.get(0);
	}

	public void deleteByFileHash(String id) {
		pm.execute("DELETE from art_upload where id='%s'",id);
	}
	
	public String retrieveHash(String filename, String idDomain) {
		List<IDto> names = pm.query("select id_domain, filehash, filename from art_upload where filename='%s'", filename);
		for (IDto name : names) {
			if (name.get("id_domain").equals(idDomain))
				return name.get("filehash").toString();
		}
		return null;
	}

	public String retrieveArtifactId(String filename, String idDomain) {
		LogService.instance().debug("Retrieving artifact id from " + filename + "and id_domain "+ idDomain);
		List<IDto> uploads = pm.query("select id, id_domain, filehash, filename from art_upload where filename='%s'",filename);
		for (IDto singleFile : uploads) {
			if (singleFile.get("id_domain").equals(idDomain))
				return singleFile.get("id").toString();
		}
		return null;
	}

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
				if (null != mountpoint && (!mountpoint.isEmpty()))
					fileName = mountpoint + UploadFileHelper.getFileName(header);
				else
					fileName = UploadFileHelper.getFileName(header);

				byte[] bytes = inputPart.getBody(InputStream.class, null).readAllBytes();
				String fileHash = Hashes.sha256(bytes);
				String idUpload = UUID.randomUUID().toString();
				pm.execute("insert into art_upload (id,filehash,filename,id_domain,id_owner,pubdate) values('%s','%s','%s','%s','%s','%s')",
						idUpload, fileHash, fileName, idDomain, idAccount, TimeUtils.epochString());
				// constructs upload file path
				UploadFileHelper.writeFile(bytes, artifactsMainPath + "/" + fileHash);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String guessFileType(String fn) {
		return URLConnection.guessContentTypeFromName(fn);
	}
}
