/*
 * Runs one query per call for an asset's acquisition rows, keyed by the asset id, and keeps no
 * state between calls.
 */
package kd.taxc.tccit.business.account;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Acquisitions of an investment asset, read by the holding-income bill.
 */
public class InvestCysyService {

    /**
     * One row per acquisition row of the asset register: its date (obtainDate) and its
     * investment ratio (tzbl).
     */
    public DynamicObjectCollection getInvestAsset(long assetId) {
        // The query flattens the detail entry, so an asset with three acquisition rows yields
        // three result rows, each with the aliases obtainDate and tzbl.
        return QueryServiceHelper.query("tccit_new_invest_asset",
                "tccit_new_invest_detail.date obtainDate, tccit_new_invest_detail.tzbl tzbl",
                new QFilter[]{new QFilter("id", "=", assetId)});
    }
}
