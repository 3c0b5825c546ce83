/*
 * Computes the amounts of a five-row asset adjustment summary for the draft engine. calcAmount
 * picks a source for each row type: rows 1 to 3 sum a tax-adjustment column from other summary
 * bills under the shared base filters, row 4 reads one count-type record, and row 5 is computed by
 * getSum over row types 1 to 5 from their amount values. getNodeDependentOn names the four plugins
 * this node depends on. deleteData clears this bill for the model's org and period, and
 * getDraftProperties builds one property per enum item type.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

public class AssetAdjustFormPlugin extends AbstractSummaryPlugin {
    /**
     * Row types handed to getSum when computing row 5.
     */
    private final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1", "2", "3", "4", "5");

    /**
     * Only row 1 adds a sheetname filter, narrowing tccit_zczjtx_summary to sheet B105046. Row 4
     * uses getOne rather than a sum and is restricted to itemtype count. Any other row type
     * returns zero.
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal result = BigDecimal.ZERO;
        ArrayList<QFilter> baseQfilters = this.getBaseQfilters(customParams);
        switch (rowType) {
            case "1":
                baseQfilters.add(new QFilter("sheetname", "=", "B105046"));
                result = this.getSum(rowType, columnType,"tccit_zczjtx_summary",  "sum(nstz) as nstz", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstz");
                break;
            case "2":
                result = this.getSum(rowType, columnType, "tccit_assets_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "3":
                result =  this.getSum(rowType, columnType, "tccit_assets_loss_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]),"nstzje");
                break;
            case "4":
                QFilter countFilter = new QFilter("itemtype", "=", "count");
                baseQfilters.add(countFilter);
                result = this.getOne(rowType, columnType, "tccit_zc_other_sum", "nstzje",  baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "5":
                result = this.getSum(ARRAY_LIST, "amount");
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.ASSETADJUST;
    }

    @Override
    public void deleteData(EngineModel model) {
        // The org id and dates arrive as strings on the model and are parsed before clearing; a
        // non-numeric org id throws NumberFormatException.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        this.clearCurrentPeriod(null, orgid, skssqq, skssqz, DraftSummaryEnum.ASSETADJUST.getBill(),null);
    }

    @Override
    public java.util.Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {
            {
                // Both the key and its dependencies are simple class names, declaring the four
                // listed plugins as prerequisites of this node.
                this.put(AssetAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(new String[]{ZczjtxFormPlugin.class.getSimpleName(), AssetsReserveFormPlugin.class.getSimpleName(), AssetsLossTZFormPlugin.class.getSimpleName(), ZcOtherTZFormPlugin.class.getSimpleName()}));
            }
        };
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        ArrayList<String> itemTypes = DraftSummaryEnum.ASSETADJUST.getItemTypes();
        for (String itemType : itemTypes) {
            // The item type is passed as all three constructor arguments.
            list.add(new DraftProperties(itemType,itemType,itemType));
        }
        return list;
    }
}
