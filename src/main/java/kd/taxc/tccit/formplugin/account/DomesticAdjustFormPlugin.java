/*
 * Computes the amounts of a summary draft for domestic tax adjustments, one value per row type.
 * For row types 1 to 8, calcAmount usually adds an itemtype filter to the base filters from the
 * custom parameters and reads one value from a source entity through getOne. Row 9 is derived from
 * values already held in dataMap instead of being queried. getNodeDependentOn names the plugins
 * this one depends on, getDraftProperties declares rows 1 to 7, and deleteData clears the current
 * period's bill for this summary.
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
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

public class DomesticAdjustFormPlugin extends AbstractSummaryPlugin {
    /**
     * Row types 1 to 7. The list is used both for the rows summed into row 9 and for the rows
     * declared by getDraftProperties.
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList(new String[]{"1", "2", "3", "4", "5", "6", "7"});

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        // Each case adds at most one itemtype filter to this list before turning it into an array
        // for the query.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);
        BigDecimal result;
        switch (rowType) {
            case "2":
                QFilter filter = new QFilter("itemtype", "in", "11");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_dg_income_adjust", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "3":
                filter = new QFilter("itemtype", "=", "31");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_dg_deduct_adjust", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "4":
                // Row 4 uses the base filters alone and takes the summed adjustamount from
                // tccit_thinkofsell_summary.
                result = getOne(rowType, columnType, "tccit_thinkofsell_summary", "sum(adjustamount) as adjustamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "adjustamount");
                break;
            case "5":
                filter = new QFilter("itemtype", "=", "5");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_dg_asset_adjust", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "6":
                filter = new QFilter("itemtype", "=", "10");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_hzdg_tssxtz_sum", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "7":
                filter = new QFilter("itemtype", "=", "3");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_hzdg_qttz_sum", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "8":
                filter = new QFilter("itemtype", "=", "5");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_hzdg_msjj_sum", "sum(amount) as amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            case "9":
                // Row 9 is the amount column summed over rows 1 to 7, minus row 8, with a missing
                // row 8 taken as zero. For example, rows 1 to 7 totalling 1000 and a row 8 of 200
                // give 800.
                String key = getKey("8", "amount");
                result = getSum(ARRAY_LIST, "amount").subtract(dataMap.get(key) == null ? BigDecimal.ZERO : dataMap.get(key));
                break;
            case "1":
                filter = new QFilter("itemtype", "=", "003");
                baseQfilters.add(filter);
                result = getOne(rowType, columnType, "tccit_dg_a100000_1_sum", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
                break;
            // Any other row type yields zero instead of failing.
            default:
                result = BigDecimal.ZERO;
        }
        return result;
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.DOMESTICADJUST;
    }

    @Override
    public void deleteData(EngineModel model) {
        // The org id must parse as a long; the start and end date strings mark the period whose
        // bill records are cleared.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(orgid, skssqq, skssqz, DraftSummaryEnum.DOMESTICADJUST.getBill());
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Double-brace initialisation creates an anonymous HashMap with one key, this plugin's
        // simple class name, mapped to the simple names of eight other plugins.
        return new HashMap() {{
            this.put(DomesticAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(new String[]{A100000_1_DGFormPlugin.class.getSimpleName(), IncomeAdjustFormPlugin.class.getSimpleName(), DeductAdjustFormPlugin.class.getSimpleName(), ThinkOfSellFormPlugin.class.getSimpleName(), AssetAdjustFormPlugin.class.getSimpleName(), TssxHzdgSummaryPlugin.class.getSimpleName(), QttzHzdgSummaryPlugin.class.getSimpleName(), MsjjHzdgSummaryPlugin.class.getSimpleName()}));
        }};
    }


    @Override
    public List<DraftProperties> getDraftProperties() {
        // Adds one DraftProperties per entry of ARRAY_LIST, using the item type string for all
        // three constructor arguments, so rows 8 and 9 are not listed.
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : ARRAY_LIST) {
            list.add(new DraftProperties(itemType, itemType, itemType));
        }
        return list;
    }
}
