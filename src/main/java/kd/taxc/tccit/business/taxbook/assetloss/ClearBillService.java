/*
 * Finds the clearing bills that no ledger bill has taken yet and groups them for
 * AssetLossService.translate. queryDefaultDepreuse supplies the default use id that
 * queryUnSyncedData compares against. key builds the "org|asset" string that both classes use to
 * match a group with its depreciation difference.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Reads the fixed-asset module: the default depreciation use (fa_depreuse) and the audited
 * clearing bills (fa_clearbill) of a month that no asset-loss ledger bill has taken yet.
 */
public class ClearBillService {

    public DynamicObject queryDefaultDepreuse() {
        // Returns the row flagged isdefault, or null when there is none.
        return QueryServiceHelper.queryOne("fa_depreuse", "id,number,name", new QFilter[]{new QFilter("isdefault", "=", true)});
    }

    /**
     * Clearing bills of the accounting orgs dated in the month of period, of the depreciation use
     * asked for (a bill without one counts as the default use), grouped per future ledger bill:
     * one group per accounting org and asset number. Bills already named in a ledger bill's
     * srcbillno are left out.
     */
    public Map<String, List<DynamicObject>> queryUnSyncedData(Map<String, DynamicObject> accDiff, long taxOrgId, List<Long> accountOrgs,
                                                              Date period, Long depreuse, long defaultDepreuseId) {
        // LinkedHashMap keeps the groups in the order of their first bill, which follows the
        // billno sort of the query.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        if (accountOrgs == null || accountOrgs.isEmpty()) {
            return groups;
        }
        Set<String> synced = new HashSet<>();
        // Collects every source bill number recorded in this tax org's ledger bills. The comma
        // split mirrors the join in AssetLossService.translate.
        QueryServiceHelper.query("tccit_asset_loss_pre_tax", "srcbillno", new QFilter[]{new QFilter("org", "=", taxOrgId)})
                .forEach(r -> synced.addAll(Arrays.asList(r.getString("srcbillno").split(","))));
        QFilter filter = new QFilter("org", "in", accountOrgs);
        filter.and(new QFilter("billstatus", "=", "C"));
        // Both month bounds are inclusive, so bills on the first and the last day of the month are
        // read.
        filter.and(new QFilter("cleardate", ">=", DateUtils.getFirstDateOfMonth(period)));
        filter.and(new QFilter("cleardate", "<=", DateUtils.getLastDateOfMonth1(period)));
        // A null or 0 request means the default use. Example: with a request of null and a default
        // of 7, a bill with depreuse 0 also counts as 7 and is kept.
        long use = depreuse == null || depreuse == 0L ? defaultDepreuseId : depreuse;
        for (DynamicObject bill : QueryServiceHelper.query("fa_clearbill",
                "id,billno,org,cleardate,assetnumber,assetname,originalval,depreuse", new QFilter[]{filter}, "billno")) {
            long billUse = bill.getLong("depreuse") == 0L ? defaultDepreuseId : bill.getLong("depreuse");
            // Drops bills of another use and bills already named in a ledger bill, so running
            // again for the same month adds no duplicates.
            if (billUse != use || synced.contains(bill.getString("billno"))) {
                continue;
            }
            groups.computeIfAbsent(key(bill.getLong("org"), bill.getString("assetnumber")), k -> new java.util.ArrayList<>()).add(bill);
        }
        return groups;
    }

    static String key(long orgId, String assetNumber) {
        // Example: org 1001 and asset "FA-01" give "1001|FA-01".
        return orgId + "|" + assetNumber;
    }
}
