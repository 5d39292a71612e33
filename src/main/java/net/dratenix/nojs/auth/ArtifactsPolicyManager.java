/*
 * Records role policies for resources in shp_policy and checks them, using one lazily created
 * instance that also sends debug messages to the configured yats endpoint. addPolicy stores each
 * policy under a fresh random UUID, so repeated calls for the same resource and role add duplicate
 * rows. canGetResourceWithPolicy loads all policies of the resource and grants access when any row
 * carries the requested role.
 */
package net.dratenix.nojs.auth;

import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.yats.YatsLog;

@Deprecated
public class ArtifactsPolicyManager {
	
	/**
	 * Built when the instance is constructed, so the yats.endpoint setting has to be configured
	 * before the first instance() call.
	 */
	YatsLog yatsLog =  YatsLog.with(AppContext.getAppConfiguration().getAsString("yats.endpoint"), "app-multisite",
			"app:debug");
	
	private static ArtifactsPolicyManager INSTANCE;
	
	public static ArtifactsPolicyManager instance() {
		if (INSTANCE == null) {
			INSTANCE = new ArtifactsPolicyManager();
		}
		return INSTANCE;
	}

	private ArtifactsPolicyManager() {
		
	}
	
	public boolean canGetResourceWithPolicy(String idResource, String idRole) {
		BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

		yatsLog.message("Checking if resource exists with id_resource " + idResource
				+ " and id_role " + idRole);
		List<IDto> policies = persistenceManager.query(String.format("select id,created,description,id_resource,id_role,perms,updated from shp_policy where id_resource='%s'", idResource));
		if (policies != null && !policies.isEmpty()) {
			for (IDto dto : policies) {
				// Only id_role decides the result; the perms column is fetched but not consulted.
				if ( dto.get("id_role").equals(idRole)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	public void addPolicy(String idResource, String idRole, String description, String perms) {
		BackendPersistenceManager persistenceManager = AppContext.persistenceManager();

		String id = UUID.randomUUID().toString();
		String q = "insert into shp_policy (id,description,id_resource,id_role,perms,created,updated) values ('%s','%s','%s','%s','%s', dateof(now()),dateof(now()))";
		q = String.format(q, id, description, idResource, idRole, perms);

		persistenceManager.execute(q);
	}

}
