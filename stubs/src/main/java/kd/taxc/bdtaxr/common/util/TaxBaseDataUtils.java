// Stand-in for the tax base module's TaxBaseDataUtils: a tax type's card on the org's tax
// registration (tctb_tax_main.categoryentryentity) and its filing period.
package kd.taxc.bdtaxr.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxBaseDataUtils {
    /** The org's card of this tax type, or null. */
    public static DynamicObject queryCategoryByTaxtype(Long orgId, String taxtype) {
        TaxResult<DynamicObject> main = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if (!main.isSuccess()) {
            return null;
        }
        return main.getData().getDynamicObjectCollection("categoryentryentity").stream()
                .filter(c -> taxtype.equals(c.getString("taxtype"))).findFirst().orElse(null);
    }

    /** The card's filing period: "ajsb" (quarterly) or "aysb" (monthly); null without a card. */
    public static String getTaxLimit(String taxtype, Long orgId) {
        DynamicObject card = queryCategoryByTaxtype(orgId, taxtype);
        return card == null ? null : card.getString("deadline");
    }
}
