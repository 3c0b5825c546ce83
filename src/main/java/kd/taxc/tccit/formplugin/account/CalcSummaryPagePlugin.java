/*
 * Fills nine lines of the annual calculation overview. The formula of each line is just the
 * external value stored under that line's own code. external builds the values by summing fields
 * of other sheets' summary entities, filtered by row number, item name, item type or investment
 * type. The after list names the plug-ins of the sheets these sums read.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 年度计算总览 (tccit_calc_summary_detail, column curyearamount): the overview lines that the annual
 * draft's formulas build from the other sheets: 3k other income adjustments (A105000-9 row 10 and
 * the asset-disposal gains of B105080), 4c(5) unrecognised financing costs and 4c(6) rent (B105080),
 * 5a(1)/(3)/(4) depreciation of fixed assets, amortisation of intangibles and of long-term prepaid
 * expenses (B105046), 7a treasury-bond interest, 7b dividends (A105000-11 row 2 and B105037) and 7c
 * securities investment fund distributions (B105037).
 */
public class CalcSummaryPagePlugin extends YearSheetEngine {

    private static final List<String> FIXED_ASSETS = Arrays.asList("701020101", "701020102", "701020103", "701020104", "701020105", "701020106");
    private static final List<String> INTANGIBLES = Arrays.asList("701020301", "701020302", "701020303", "701020304", "701020305", "701020306", "701020307", "701020308");
    private static final List<String> PREPAID = Arrays.asList("701020401", "701020402", "701020403", "701020404", "701020405");

    public CalcSummaryPagePlugin() {
        super("tccit_calc_summary_detail", null, "curyearamount");
        for (String row : new String[]{"3k", "4c(5)", "4c(6)", "5a(1)", "5a(3)", "5a(4)", "7a", "7b", "7c"}) {
            // Each formula is "{$code}", such as "{$7b}", so the keys that external puts must
            // equal these codes exactly.
            row(row, "{$" + row + "}");
        }
        after(IncomeAdjustFormPlugin.class, AssetExpenseFormPlugin.class, ZczjtxFormPlugin.class, FhmstjdtzsyFormPlugin.class,
                MsjjHzdgSummaryPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(16);
        ext.put("3k", sumOf(params, "tccit_dg_income_adjust", "amount", "10").add(expense(params, "资产处置收益调整", "TccitNbDraftZlbCustomeFormulaPlugin_0")));
        ext.put("4c(5)", expense(params, "未确认融资费用", "TccitNbDraftZlbCustomeFormulaPlugin_1"));
        ext.put("4c(6)", expense(params, "租金支出", "TccitNbDraftZlbCustomeFormulaPlugin_2"));
        ext.put("5a(1)", depreciation(params, FIXED_ASSETS));
        ext.put("5a(3)", depreciation(params, INTANGIBLES));
        ext.put("5a(4)", depreciation(params, PREPAID));
        // Investment types are matched by the text ResManager loads, so they must equal what the
        // B105037 summary stores in investtype.
        ext.put("7a", exempt(params, text("国债", "YearCalcSummaryPageService_0")));
        ext.put("7b", sumOf(params, "tccit_hzdg_msjj_sum", "amount", "2").add(exempt(params, text("直接投资居民企业", "YearCalcSummaryPageService_1"),
                text("股票投资 (不含H股)", "YearCalcSummaryPageService_2"), text("股票投资 (沪港通H股投资)", "YearCalcSummaryPageService_3"),
                text("股票投资 (深港通H股投资)", "YearCalcSummaryPageService_4"), text("创新企业CDR", "YearCalcSummaryPageService_5"),
                text("永续债 (权益性)", "YearCalcSummaryPageService_6"))));
        ext.put("7c", exempt(params, text("证券投资基金", "YearCalcSummaryPageService_7")));
        return ext;
    }

    private static String text(String text, String key) {
        // Loads the text for the key from the taxc-tccit resource project, with the Chinese text
        // as default.
        return ResManager.loadKDString(text, key, "taxc-tccit");
    }

    private static BigDecimal expense(Map<String, Object> params, String name, String key) {
        // Rows are found by an itemname equal to the loaded item name, which the asset-expense
        // sheet writes.
        return sum(params, "tccit_zctz_expense_sum", "nstzje", new QFilter("itemname", QCP.equals, text(name, key)));
    }

    private static BigDecimal depreciation(Map<String, Object> params, List<String> items) {
        // Only rows of sheet B105046 are summed, so other sheets kept in the same entity are not
        // counted.
        return sum(params, "tccit_zczjtx_summary", "nstz", new QFilter("itemtype", QCP.in, items),
                new QFilter("sheetname", QCP.equals, "B105046"));
    }

    private static BigDecimal exempt(Map<String, Object> params, String... investtypes) {
        // Sums the exempt income mssrje over every row whose investment type is one of those
        // given.
        return sum(params, "tccit_dg_b105037_sum", "mssrje", new QFilter("investtype", QCP.in, Arrays.asList(investtypes)));
    }
}
