/*
 * Computes rows 1–11 of the income adjustment summary for one period by summing columns from other
 * ledgers' summary tables, with one table per row selected in calcAmount's switch. Rows 2–4 also
 * filter on the year of the period start, and row 1 only counts selected item numbers.
 * getNodeDependentOn names the eight ledger plugins whose tables those rows read.
 * getDraftProperties and deleteData both take their item types or bill from
 * DraftSummaryEnum.INCOMEADJUST.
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

/**
 * 类的功能描述
 * <pre>
 *     收入调整汇总
 * </pre>
 */
public class IncomeAdjustFormPlugin extends AbstractSummaryPlugin {

    /**
     * Row numbers "1" to "10", passed to getSum for row 11 together with the column "amount".
     */
    private static final ArrayList<String> ARRAY_LIST = Lists.newArrayList("1","2","3","4","5","6","7","8","9","10");

    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal result = BigDecimal.ZERO;
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // The year of the period start date is used only by rows 2–4, which filter on
        // entryentity.year.
        int currentYear = DateUtils.getYearOfDate(skssqq);
        QFilter yearFilter = new QFilter("entryentity.year", "=", currentYear);
        // Each row that needs an extra filter appends it to this list before the list is turned
        // into an array for the query.
        List<QFilter> baseQfilters = getBaseQfilters(customParams);
        switch (rowType) {
            case "1":
                // Row 1 sums nstzje only over rights-income summary rows with these item numbers.
                // Numbers such as 1, 5 and 9 are left out of the sum.
                List<Integer> itemNoList = Lists.newArrayList(2, 3, 4, 6, 7, 8, 10, 11, 12, 13);
                QFilter rowTypeFilter = new QFilter("itemno", "in", itemNoList);
                baseQfilters.add(rowTypeFilter);
                result = getSum(rowType, columnType,  "tccit_right_income_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "2":
                baseQfilters.add(yearFilter);
                // Row 2 negates the summed income amount, so a sum of 500 is reported as −500.
                result = getSum(rowType, columnType, "tccit_zero_rating_summary", "sum(entryentity.incomeamount) as incomeamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "incomeamount").multiply(new BigDecimal("-1"));
                break;
            case "3":
                baseQfilters.add(yearFilter);
                result = getSum(rowType, columnType,  "tccit_zero_rating_summary", "sum(entryentity.expensingamount) as expensingamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "expensingamount");
                break;
            case "4":
                baseQfilters.add(yearFilter);
                result = getSum(rowType, columnType, "tccit_zero_rating_summary", "sum(entryentity.includedtaxamount) as includedtaxamount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "includedtaxamount");
                break;
            case "5":
                // Rows 5 to 9 each sum the whole nstzje column of their own summary table, using
                // only the base filters.
                result = getSum(rowType, columnType, "tccit_invest_profit_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "6":
                result = getSum(rowType, columnType, "tccit_asset_dispose_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "7":
                result = getSum(rowType, columnType, "tccit_tzzccscbtz_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "8":
                result = getSum(rowType, columnType, "tccit_gyjzbdsy_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "9":
                result = getSum(rowType, columnType, "tccit_sale_zkzrth_summary", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje");
                break;
            case "10":
                // The other-income summary also stores its total ("count") row, so the sum counts
                // each amount twice and is halved. Dividing by 2 always terminates, but the scale
                // can grow: 100.01 becomes 50.005.
                result = getSum(rowType, columnType, "tccit_income_other_sum", "sum(nstzje) as nstzje", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "nstzje").divide(new BigDecimal("2"));
                break;
            case "11":
                result = getSum(ARRAY_LIST, "amount");
                break;
            // Any other row type returns zero.
            default:
                break;
        }
        return result;

    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        // The enum value whose bill deleteData clears.
        return DraftSummaryEnum.INCOMEADJUST;
    }

    @Override
    public void deleteData(EngineModel model) {
        // Parses the organisation id and period dates from the engine model. It passes null for
        // both the custom parameters and the item types, so clearCurrentPeriod gets no item-type
        // list here.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null, orgid, skssqq, skssqz, DraftSummaryEnum.INCOMEADJUST.getBill(), null);
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Returns a one-key map from this class's simple name to the simple names of the eight
        // ledger plugins listed below.
        return new HashMap<String, List<String>>() {
            {
                put(IncomeAdjustFormPlugin.class.getSimpleName(), Lists.newArrayList(
                        RightsIncomeTZFormPlugin.class.getSimpleName(),
                        ZeroRatingFormPlugin.class.getSimpleName(),
                        InvestProfitTZFormPlugin.class.getSimpleName(),
                        AssetDisposeTZFormPlugin.class.getSimpleName(),
                        TzzccscbtzTZFormPlugin.class.getSimpleName(),
                        GyjzbdsyTZFormPlugin.class.getSimpleName(),
                        SaleZkzrthTZFormPlugin.class.getSimpleName(),
                        IncomeOtherTZFormPlugin.class.getSimpleName()
                ));
            }
        };
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        // One DraftProperties per INCOMEADJUST item type, with the item type string used for all
        // three constructor arguments.
        List<DraftProperties> list = new ArrayList<>(16);
        ArrayList<String> itemTypes = DraftSummaryEnum.INCOMEADJUST.getItemTypes();
        for (String itemType : itemTypes) {
            list.add(new DraftProperties(itemType, itemType, itemType));
        }
        return list;
    }
}
