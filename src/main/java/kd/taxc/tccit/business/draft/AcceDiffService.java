/*
 * Looks up one asset's accelerated-depreciation difference record.
 */
package kd.taxc.tccit.business.draft;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Accelerated-depreciation difference record of one asset.
 */
public class AcceDiffService {

    /**
     * The record of the asset number in the (accounting) org, or null when there is none.
     */
    public static DynamicObject getAcceDiff(String assetcode, long orgMasterId) {
        // Both the asset number and the org must match; only the five listed fields are loaded, so
        // other fields of the returned object are not available.
        return QueryServiceHelper.queryOne("tccit_tax_acce_diff",
                "assetsvalue,swjsljzjtxe,acceleratedepretype,assetsname,zctype",
                new QFilter[]{new QFilter("assetsnumber", "=", assetcode), new QFilter("org", "=", orgMasterId)});
    }
}
