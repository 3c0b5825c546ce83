/*
 * Builds asset-loss pre-tax deduction ledger bills from fixed-asset clearing bills. queryAccDiff
 * loads the accelerated-depreciation differences once, keyed by ClearBillService.key. translate is
 * then called for each group that ClearBillService.queryUnSyncedData returns, with that map. Each
 * call yields a new, unsaved tccit_asset_loss_pre_tax object.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Turns the clearing bills of one asset into an asset-loss pre-tax deduction ledger bill.
 */
public class AssetLossService {

    /**
     * Accelerated-depreciation differences of the accounting orgs, keyed by org and asset number.
     */
    public Map<String, DynamicObject> queryAccDiff(List<Long> accountOrgs, Date period) {
        Map<String, DynamicObject> result = new HashMap<>();
        if (accountOrgs == null || accountOrgs.isEmpty()) {
            return result;
        }
        // There is no date filter. When two rows share the same org and asset number, the one read
        // later replaces the earlier one in the map.
        QueryServiceHelper.query("tccit_tax_acce_diff", "id,org,assetsnumber,assetsvalue,assetsname,zctype,swjsljzjtxe,acceleratedepretype",
                new QFilter[]{new QFilter("org", "in", accountOrgs)})
                .forEach(d -> result.put(ClearBillService.key(d.getLong("org"), d.getString("assetsnumber")), d));
        return result;
    }

    /**
     * A new ledger bill for the clearing bills of one asset, or null when there are none. Values
     * of the depreciation difference win over those of the clearing bills.
     */
    public DynamicObject translate(String billno, Map<String, DynamicObject> accDiff, List<DynamicObject> clearBills, long taxOrgId,
                                   Long depreuse, long defaultDepreuseId) {
        // An empty group gives null, so the caller can skip it without creating a bill.
        if (clearBills == null || clearBills.isEmpty()) {
            return null;
        }
        // The group shares its org and asset number, so the first bill stands for all of them.
        DynamicObject first = clearBills.get(0);
        long accountOrg = first.getLong("org");
        String assetNumber = first.getString("assetnumber");
        DynamicObject diff = accDiff.get(ClearBillService.key(accountOrg, assetNumber));
        // Matches the asset record on its code, with taxorg equal to the accounting org id.
        DynamicObject asset = QueryServiceHelper.queryOne("tdm_asset_data", "id",
                new QFilter[]{new QFilter("assetcode", "=", assetNumber), new QFilter("taxorg", "=", accountOrg)});
        // Sums originalval over the group. Example: bills of 3000 and 2000 give 5000.
        BigDecimal origin = clearBills.stream().map(b -> b.getBigDecimal("originalval")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // A non-zero assetsvalue replaces the sum, so 4800 overrides 5000. An assetsvalue of 0
        // leaves 5000 in place.
        if (diff != null && diff.getBigDecimal("assetsvalue").signum() != 0) {
            origin = diff.getBigDecimal("assetsvalue");
        }
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("tccit_asset_loss_pre_tax");
        bill.set("billno", billno);
        bill.set("billstatus", "A");
        bill.set("org", taxOrgId);
        bill.set("accountorg", accountOrg);
        bill.set("assetno", asset == null ? null : asset.getLong("id"));
        // Takes the latest non-null clear date of the group, or null when every bill lacks one.
        bill.set("cleanupdate", clearBills.stream().map(b -> b.getDate("cleardate")).filter(Objects::nonNull).max(Date::compareTo).orElse(null));
        bill.set("assetorigin", origin);
        // Without a difference row the deduction is zero and the type fields are empty. The name
        // then comes from the first clearing bill.
        bill.set("ljjszjtxe", diff == null ? BigDecimal.ZERO : diff.getBigDecimal("swjsljzjtxe"));
        bill.set("jszjqc", diff == null ? "" : diff.getString("acceleratedepretype"));
        bill.set("name", diff == null ? first.getString("assetname") : diff.getString("assetsname"));
        bill.set("zctype", diff == null ? "" : diff.getString("zctype"));
        bill.set("source", "sync");
        // The source bill numbers are joined with commas. ClearBillService splits srcbillno on the
        // same comma to skip these bills later, so the two formats must stay in step.
        bill.set("srcbillno", clearBills.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
        return bill;
    }
}
