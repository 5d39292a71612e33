/*
 * JAX-RS resource under /domain through which API clients register domains and upload subdomain,
 * certificate validity, SPF and DMARC data. Each handler resolves an account id from the request
 * with ApiAuth. When no id is found, it records a deny event and returns 401. Otherwise it calls
 * one DomainsService write method, records an added event carrying the account id, and returns 200
 * with "OK". The subdomain, SPF and DMARC handlers also require that the account owns the domain
 * named in the path.
 */
package net.dratenix.nojs.feature.domains.rest.api;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.Hashtable;
import java.util.List;

import net.dratenix.nojs.feature.domains.service.DomainsService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.shape.iam.middleware.ApiAuth;

@Path("/domain")
public class DomainsApiController {

    /**
     * The same shared service instance that the web controller and pages use.
     */
    private DomainsService domainService = DomainsService.INSTANCE;

    @GET
    @Path("/add/{domain}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response addDomain(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                 @PathParam("domain") String domain) {
        // A null id means ApiAuth found no account for this request.
        final String idAccount = ApiAuth.accountId(request);
        if (null == idAccount) {
            telemetry.event("domain:add:deny");
            return Response.status(401).entity("Auth denied").build();
        }
        // The domain is stored as given from the path. Each call inserts a row with a fresh random
        // id.
        domainService.saveDomain(domain, idAccount);
        telemetry.event("domain:add:added", idAccount);

        return Response.status(200).entity("OK").build();

    }

    @POST
    @Path("/sub/{domain}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response createSubdomain(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                    @PathParam("domain") String domain, List<Hashtable<String, String>> list) {
        final String idAccount = ApiAuth.accountId(request);
        // Because of short-circuit evaluation, the ownership query only runs for a non-null id. A
        // missing account and a domain owned by someone else both get the same 401.
        if (null == idAccount || !domainService.ownsDomain(domain, idAccount)) {
            telemetry.event("domain:sub:deny");
            return Response.status(401).entity("Auth denied").build();
        }
        // The body is a JSON array of objects with "subdomain" and "ip" keys, saved one by one.
        // Each row's id is "domain:subdomain", so example.org with www gives "example.org:www". An
        // empty array saves nothing but still records the added event and returns 200.
        for (Hashtable<String, String> map : list) {
            final String ip = map.get("ip");
            final String subdomain = map.get("subdomain");
            domainService.saveSubdomain(domain, subdomain, ip);
        }

        telemetry.event("domain:sub:added", idAccount);

        return Response.status(200).entity("OK").build();

    }

    @POST
    @Path("/cert/validity")
    @Consumes("application/json")
    @Produces("application/json")
    public Response saveCertValidity(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                     Hashtable<String, String> certValidity) {
        // Only an account is required here, because the body names its own host rather than a path
        // domain.
        final String idAccount = ApiAuth.accountId(request);
        if (null == idAccount) {
            telemetry.event("domain:cert:deny");
            return Response.status(401).entity("Auth denied").build();
        }
        // Reads the keys host, port, fingerprint, from, to and delta from the body. The service
        // builds the id from host and port.
        domainService.saveCertValidity(certValidity);

        telemetry.event("domain:cert:added", idAccount);

        return Response.status(200).entity("OK").build();

    }


    @POST
    @Path("/spf/{domain}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response saveSpfRecord(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                  @PathParam("domain") String domain, Hashtable<String, String> spfData) {
        final String idAccount = ApiAuth.accountId(request);
        if (null == idAccount || !domainService.ownsDomain(domain, idAccount)) {
            telemetry.event("domain:spf:deny");
            return Response.status(401).entity("Auth denied").build();
        }
        // Only the body's "spf" value is stored, with the path domain as the row id.
        domainService.saveSpf(domain, spfData);

        telemetry.event("domain:spf:added", idAccount);

        return Response.status(200).entity("OK").build();

    }


    @POST
    @Path("/dmarc/{domain}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response saveDmarcRecord(@Context HttpServletRequest request, @Context HttpServletResponse response,
                                    @PathParam("domain") String domain, Hashtable<String, String> dmarcData) {
        final String idAccount = ApiAuth.accountId(request);
        if (null == idAccount || !domainService.ownsDomain(domain, idAccount)) {
            telemetry.event("domain:dmarc:deny");
            return Response.status(401).entity("Auth denied").build();
        }
        // Copies the DMARC tag keys from the body. Any key missing from the body is read as null.
        domainService.saveDmarc(domain, dmarcData);

        telemetry.event("domain:dmarc:added", idAccount);

        return Response.status(200).entity("OK").build();

    }




    /**
     * Although declared after the methods, this field is initialised during construction, before
     * any handler can run.
     */
    private final Telemetry telemetry = Telemetry.INSTANCE;


}
