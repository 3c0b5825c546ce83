/*
 * Looks up an org's tax registration and its rows in the enterprise income tax summary schemes.
 * findTaxMain and findTaxInfos read the registration. isFzGroup, checkOrgDeclaration and
 * queryOrgDeclaration query the scheme entity through one shared filter builder, so every scheme
 * lookup agrees on status, billstatus and the version in force at the period end.
 */
package kd.taxc.tccit.business.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Tax registration and summary-scheme (tctb_org_group_latest) lookups of the batch handlers.
 */
public class OrgHelperService {
    /**
     * The scheme entity queried by every group lookup in this class.
     */
    private static final String GROUP = "tctb_org_group_latest";

    /** The org's tax registration (tax main); null when it has none. */
    public DynamicObject findTaxMain(Long orgId) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        return result.isSuccess() ? result.getData() : null;
    }

    /** The registration's enabled card of the tax type (levytype, deadline, residenttype); null when none. */
    public DynamicObject findTaxInfos(DynamicObject taxMain, String taxType) {
        if (taxMain == null) {
            return null;
        }
        // A card counts as enabled unless enable is "0" or "false", so a null enable also passes.
        // When several cards share the tax type, the first one wins.
        return taxMain.getDynamicObjectCollection("categoryentryentity").stream()
                .filter(c -> taxType.equals(c.getString("taxtype")) && !Arrays.asList("0", "false").contains(c.getString("enable")))
                .findFirst().orElse(null);
    }

    /** The org is a third-level branch in the audited qysds scheme in force at the period end. */
    public Boolean isFzGroup(String orgId, String startDate, String endDate) {
        // Only the end date picks the scheme version, so a scheme replaced mid-period is judged by
        // the version in force at the end. orgId must be a numeric string, or parseLong throws
        // NumberFormatException.
        return QueryServiceHelper.exists(GROUP, filters(Long.parseLong(orgId), DateUtils.stringToDate(endDate), "qysds",
                new QFilter("orgrow.levelname", "=", "3")));
    }

    /** The org has a row of that declaration kind ("3": branch) in the scheme in force at the period end. */
    public Boolean checkOrgDeclaration(Long orgId, Date startDate, Date endDate, String declaration, String taxType, Boolean shareid) {
        // Runs the full query and tests it for emptiness, so a null shareid matches both sharing
        // and non-sharing rows.
        return !queryOrgDeclaration(orgId, startDate, endDate, declaration, taxType, shareid).isEmpty();
    }

    /**
     * The org's rows of that declaration kind in the audited scheme in force at the period end
     * (shareid, collectorg: the head org, kdqjyqylx), limited to sharing or non-sharing rows when
     * shareid is given.
     */
    public DynamicObjectCollection queryOrgDeclaration(Long orgId, Date startDate, Date endDate, String declaration, String taxType, Boolean shareid) {
        // A null shareid passes a null extra filter, which filters drops, so the query is then not
        // limited by sharing.
        QFilter[] filters = filters(orgId, endDate, taxType, new QFilter("orgrow.declaration", "=", declaration),
                shareid == null ? null : new QFilter("orgrow.shareid", "=", shareid));
        return QueryServiceHelper.query(GROUP, "id,orgrow.orgid orgid,orgrow.declaration declaration,orgrow.shareid shareid,"
                + "orgrow.collectorg collectorg,orgrow.kdqjyqylx kdqjyqylx", filters);
    }

    private static QFilter[] filters(Long orgId, Date endDate, String taxType, QFilter... more) {
        // The base filters are the org's row, the tax type, status "2", billstatus "C" and
        // OrgUtils' validity filter at endDate; the extra conditions are appended to these.
        List<QFilter> filters = new ArrayList<>(Arrays.asList(new QFilter("orgrow.orgid", "=", orgId), new QFilter("taxtype", "=", taxType),
                new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"), OrgUtils.getQFilter(endDate)));
        // Null extra filters are dropped here, so callers can pass an optional condition inline.
        Arrays.stream(more).filter(f -> f != null).forEach(filters::add);
        return filters.toArray(new QFilter[0]);
    }
}
