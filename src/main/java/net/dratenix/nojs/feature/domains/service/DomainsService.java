/*
 * Persists the domains feature's records and reads them back through the application's persistence
 * manager. Each save method builds a Dto for one table, sets an id, the fields and a "created"
 * epoch string, then inserts it. Domain ids are random UUIDs, while subdomain, certificate, SPF
 * and DMARC ids are derived from the data. The read methods serve ownership checks and the
 * listings used by the pages. A single shared instance is reached through INSTANCE, since the
 * constructor is private.
 */
package net.dratenix.nojs.feature.domains.service;

import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;
import net.dratenix.shape.data.dto.Dto;

public class DomainsService {

    public static final DomainsService INSTANCE = new DomainsService();

    private BackendPersistenceManager pm = AppContext.persistenceManager();

    private DomainsService() {
    }

    /**
     * A new UUID is generated per call, so nothing here stops the same domain from being stored
     * twice for one owner.
     */
    public void saveDomain(String domain, String idAccount) {
        final Dto dto = Dto.of("dom_domain");
        dto.put("id", UUID.randomUUID().toString());
        dto.put("domain", domain);
        dto.put("id_owner", idAccount);
        dto.put("created", TimeUtils.epochString());
        pm.insert(dto);
    }

    public void saveSubdomain(String domain, String subdomain, String ip) {
        final Dto dto = Dto.of("dom_subdomain");
        // Composite id, for example "example.org:www". listSubDomains falls back to this id when
        // subdomain is null.
        dto.put("id", domain + ":" + subdomain);
        dto.put("subdomain", subdomain);
        dto.put("domain", domain);
        dto.put("ip", ip);
        dto.put("created", TimeUtils.epochString());
        pm.insert(dto);
    }

    public void saveCertValidity(Hashtable<String, String> map) {
        final Dto dto = Dto.of("dom_cert_validity");
        // Host and port form the id, so example.org with 443 gives "example.org:443". If either is
        // absent, string concatenation writes "null" in its place.
        dto.put("id", map.get("host") + ":" + map.get("port"));
        dto.put("host", map.get("host"));
        dto.put("port", map.get("port"));
        dto.put("fingerprint", map.get("fingerprint"));
        dto.put("d_from", map.get("from"));
        dto.put("d_to", map.get("to"));
        dto.put("d_delta", map.get("delta"));
        dto.put("created", TimeUtils.epochString());
        pm.insert(dto);
    }

    public void saveSpf(String domain, Hashtable<String, String> map) {
        final Dto dto = Dto.of("dom_spf");
        // The domain itself is the row id for its SPF record.
        dto.put("id", domain);
        dto.put("spfrec", map.get("spf"));
        dto.put("created", TimeUtils.epochString());
        pm.insert(dto);
    }


    public void saveDmarc(String domain, Hashtable<String, String> map) {
        final Dto dto = Dto.of("dom_dmarc");
        dto.put("id", domain);
        dto.put("adkim", map.get("adkim"));
        dto.put("aspf", map.get("aspf"));
        dto.put("fo", map.get("fo"));
        dto.put("p", map.get("p"));
        dto.put("pct", map.get("pct"));
        dto.put("rf", map.get("rf"));
        dto.put("ri", map.get("ri"));
        dto.put("rua", map.get("rua"));
        dto.put("ruf", map.get("ruf"));
        dto.put("sp", map.get("sp"));
        dto.put("v", map.get("v"));
        dto.put("created", TimeUtils.epochString());
        pm.insert(dto);
    }

    /**
     * Returns true when at least one dom_domain row pairs this domain with this owner. Both values
     * go in as bound parameters.
     */
    public boolean ownsDomain(String domain, String idAccount) {
        return !pm.select("select id from dom_domain where domain=? and id_owner=?", domain, idAccount).isEmpty();
    }

    public List<IDto> listSubDomains(String domain) {
        // coalesce returns the row id when subdomain is null. The domain is placed into the quoted
        // '%s' placeholder after quoteLiteral has doubled its single quotes.
        return pm.query("select coalesce(subdomain, id) as subdomain, domain, ip from dom_subdomain where domain='%s'", new String[]{quoteLiteral(domain)});
    }

    public List<IDto> listDomains(String idAccount) {
        // Same quoting as listSubDomains. Rows carry id, created and domain, and the page reads
        // only "domain".
        return pm.query("select id,created,domain from dom_domain where id_owner='%s'", new String[]{quoteLiteral(idAccount)});
    }

    /**
     * Doubles each single quote so the value stays inside a single-quoted SQL literal: a'b becomes
     * a''b. A null value is returned unchanged.
     */
    private static String quoteLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
