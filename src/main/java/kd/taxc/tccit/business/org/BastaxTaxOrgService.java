/*
 * Looks up one bastax_taxorg row through queryOne, with a single filter on the org id.
 */
package kd.taxc.tccit.business.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The tax org (bastax_taxorg) of an org.
 */
public class BastaxTaxOrgService {
    /** The tax org row (id, org, taxpayer, unifiedsocialcode, istaxpayer, status) of the org, or null. */
    public static DynamicObject getBastaxTaxorg(Long orgId) {
        // The match is on org only; status and istaxpayer are returned but not filtered on, so
        // callers must check them.
        return QueryServiceHelper.queryOne("bastax_taxorg", "id,org,taxpayer,unifiedsocialcode,istaxpayer,status",
                new QFilter[]{new QFilter("org", "=", orgId)});
    }
}
