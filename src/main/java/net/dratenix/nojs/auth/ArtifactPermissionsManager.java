/*
 * Grants and checks per-account access to artifacts through rows in art_permissions, using one
 * lazily created instance. addPermission inserts a row with the given perms text and the current
 * time as both created and updated. canReadArtifact reports access when at least one row exists
 * for the artifact and account pair. Both methods fetch the persistence manager from AppContext on
 * every call.
 */
package net.dratenix.nojs.auth;

import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.feature.artifacts.service.LogService;
import net.dratenix.shape.data.api.IDto;

public class ArtifactPermissionsManager {
	
	private static ArtifactPermissionsManager INSTANCE;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static ArtifactPermissionsManager instance() {
		if (INSTANCE == null) {
			INSTANCE = new ArtifactPermissionsManager();
		}
		return INSTANCE;
	}

	private ArtifactPermissionsManager() {
		
	}
	
	public boolean canReadArtifact(String idArtifact, String idAccount) {
		BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

		LogService.instance().debug("Checking if resource exists with id_artifact " + idArtifact + " and id_account " + idAccount);
		String q = "select id_artifact,id_account,perms,created,updated from art_permissions where id_artifact='%s' and id_account='%s'";
		q = String.format(q, idArtifact,idAccount);
		LogService.instance().debug(q);
		List<IDto> permissions = persistenceManager.query(q);
		// Any matching row counts as read access whatever its perms value, and a null query result
		// is treated like no rows.
		if (permissions != null && !permissions.isEmpty()) {
			return true;
		}
		return false;
	}

	public void addPermission(String idArtifact, String idAccount, String perms) {
		BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

		String q = "insert into art_permissions (id_artifact,id_account,perms,created,updated) values ('%s','%s','%s', dateof(now()),dateof(now()))";
		q = String.format(q, idArtifact, idAccount, perms);

		persistenceManager.execute(q);
	}

}
