/*
 * Runs JSON example scripts from the examples folder through the host runner and checks both the
 * printed output lines and the entity rows left in the in-memory store. Each test runs one script,
 * then asserts on exact or prefix-matched messages, on stored amounts, and in one case on the
 * order in which sheets were saved. The helpers below wrap the runner call, row lookup, prefix
 * search and scale-insensitive amount comparison.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** Y1, Y2, Y13, Y14 as the host runner runs them: the annual wizard, the year run and the two adjustment dialogs. */
class YearJobsTest {
    /**
     * Resolves the script path against the working directory, so tests must run from the project
     * root. OrderedField keeps object keys in file order while parsing, and the lines the host
     * printed are returned in order.
     */
    private static List<String> run(String example) throws Exception {
        String text = Files.readString(Paths.get("examples", example + ".json"));
        return new Host().run(JSON.parseObject(text, Feature.OrderedField)).output();
    }

    private static List<DynamicObject> rows(String entity) {
        return MemoryStore.copyOfRows(entity);
    }

    /**
     * Calls equals on the expected value, so a row whose field is null never matches. If no row
     * matches, orElseThrow throws NoSuchElementException and the test fails there.
     */
    private static DynamicObject row(String entity, String field, String value) {
        return rows(entity).stream().filter(r -> value.equals(r.getString(field))).findFirst().orElseThrow();
    }

    /**
     * Used where only the head of a line is fixed, such as a generated sheet number or a longer
     * parameter map after the shown keys.
     */
    private static boolean has(List<String> out, String prefix) {
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    /**
     * Uses compareTo so scale is ignored: "86000" equals an actual 86000.00, which
     * BigDecimal.equals would reject. The message shows both values on mismatch.
     */
    private static void amount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual), expected + " != " + actual);
    }

    @Test
    void y1WizardStepsRefusalBranchAndReset() throws Exception {
        List<String> out = run("y1-year-wizard");
        // Only the number prefix up to the year is checked, so the generated suffix can vary.
        assertTrue(has(out, "success: 已创建底稿“CIT-WP01-2024-"));
        assertTrue(has(out, "show form: tccit_year_draft_sheets status=ADDNEW show=InContainer params={orgid=1001"));
        assertTrue(out.contains("confirm: 当前数据尚未保存，是否继续？ [OKCancel]"));
        assertTrue(out.contains("error: 汇总组织为非纳税主体，保存失败，请修改“汇总方案”。"));
        assertTrue(has(out, "show form: tccit_year_branch_page status=ADDNEW show=InContainer params={orgid=1003"));
        assertTrue(out.contains("refresh: tccit_year_draft_sheets"));
        assertTrue(has(out, "show form: tccit_year_draft_sejs status=ADDNEW show=InContainer params={orgid=1001"));
        // Table rows are printed with two leading spaces and the entry index, and amounts are
        // printed with grouping separators, so the match must be exact to the character.
        assertTrue(out.contains("  [2] itemno=3 itemtype=3 amount=<nolink>21,500.00"));
        amount("86000", rows("tccit_assets_summary").get(0).getBigDecimal("zzje"));
        DynamicObject bill = rows("tccit_year_dg_bill").get(0);
        // After the reset, the bill shows fetch status "0" and status "1".
        assertEquals("0", bill.getString("fetchstatus"));
        assertEquals("1", bill.getString("status"));
        assertEquals(1, rows("tccit_policy_confirm").size());
        // The first operation log entry names the reset action.
        assertEquals("重置底稿", rows("bos_operationlog").get(0).getString("opname"));
    }

    @Test
    void y2YearRunFetchesDetailsThenEverySheetInOrder() throws Exception {
        List<String> out = run("y2-year-calc");
        assertTrue(out.contains("task progress: 90% 年度规则取数：组织 1002，规则 1 条，明细 6 行"));
        assertTrue(out.contains("task YearCalcTask -> COMPLETED"));
        // The earlier detail row id=7001 is deleted before the new rows are fetched, so only the
        // fresh row holds 86000.
        assertTrue(out.contains("deleted tccit_assets_detail id=7001"));
        amount("86000", rows("tccit_assets_detail").get(0).getBigDecimal("amount"));
        assertEquals(2, rows("tccit_profit_income_det").size());
        amount("800000", row("tccit_profit_income_det", "taxorg", "1002").getBigDecimal("amount"));
        amount("21000", row("tccit_thinkofsell_detail", "entrytype", "stxs_cb").getBigDecimal("amount"));
        amount("9000", rows("tccit_thinkofsell_summary").get(0).getBigDecimal("adjustamount"));
        amount("15000", row("tccit_other_other_sum", "itemtype", "count").getBigDecimal("nstzje"));
        amount("7110000", row("tccit_domestic_adjust", "itemtype", "9").getBigDecimal("amount"));
        amount("1777500", row("tccit_setz_sejs_sum", "itemtype", "3").getBigDecimal("amount"));
        // ids are given in save order: each sheet saved after the sheets it reads
        long assets = rows("tccit_assets_summary").get(0).getLong("id");
        long assetAdjust = row("tccit_dg_asset_adjust", "itemtype", "5").getLong("id");
        long domestic = row("tccit_domestic_adjust", "itemtype", "9").getLong("id");
        long sejs = row("tccit_setz_sejs_sum", "itemtype", "3").getLong("id");
        // The chain is strict, so saving any of these four sheets before a sheet it reads breaks
        // the test.
        assertTrue(assets < assetAdjust && assetAdjust < domestic && domestic < sejs);
    }

    @Test
    void y2YearRunFillsFixedRowSheetsFromRules() throws Exception {
        List<String> out = run("y2-fixed-row-rules");
        // Here too the earlier detail row is removed before the rule fetch writes its own.
        assertTrue(out.contains("deleted tccit_dg_b105021_det id=7001"));
        DynamicObject fetched = rows("tccit_dg_b105021_det").get(0);
        assertEquals("1", fetched.getString("itemnumber"));
        assertEquals(4101L, fetched.getLong("ruleid"));
        amount("80000", row("tccit_dg_b105021_sum", "itemtype", "1").getBigDecimal("money"));
        // In this example, item rows 1 and 8 of the summary both carry 80000.
        amount("80000", row("tccit_dg_b105021_sum", "itemtype", "8").getBigDecimal("money"));
        amount("12000", row("tccit_ywzdf_tz_summary", "itemtype", "001").getBigDecimal("amount"));
        assertTrue(out.contains("  [0] ruleid=4101 entrytype=money taxorg=1001 titlename=公益性捐赠支出 itemname=限额扣除的公益性捐赠 itemnumber=1 amount=80000 adjustamount=0 totalamount=80000 cardadjustexplain=null"));
    }

    @Test
    void y2SheetFailureFailsTheYearRun() throws Exception {
        List<String> out = run("y2-sheet-fails");
        // A NullPointerException thrown while one sheet is computed makes the whole year task end
        // as FAILURE, not just that sheet.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("task YearCalcTask -> FAILURE java.lang.NullPointerException")));
    }

    @Test
    void y13AdjustmentRecalculatesTheSheetsDownstream() throws Exception {
        List<String> out = run("y13-adjust-dialog");
        // The first message comes from a changed row saved without an explanation. The second
        // comes from a result of 100000000104999.00, whose 15 integer digits exceed the 13
        // allowed.
        assertTrue(out.contains("error: 第1行已调整，请填写调整说明。"));
        assertTrue(out.contains("error: 结果值为：“100000000104999.00” ,整数位不允许超过13位，请重新调整。"));
        DynamicObject record = rows("tccit_draft_edit").get(0);
        amount("5000", record.getBigDecimal("postadjust"));
        amount("91000", row("tccit_adjust_detail", "taxorg", "1001").getBigDecimal("totalamount"));
        assertEquals(3, rows("tccit_adjust_detail").size());
        // The adjustment marks the draft main record as modified (ismodified = 1).
        assertEquals(1, rows("tctb_draft_main").get(0).getInt("ismodified"));
        // The same 105000 shows in the asset summary and in the two downstream sheets, which shows
        // the adjustment was carried forward.
        amount("105000", rows("tccit_assets_summary").get(0).getBigDecimal("zzje"));
        amount("105000", row("tccit_domestic_adjust", "itemtype", "9").getBigDecimal("amount"));
        amount("105000", row("tccit_setz_sejs_sum", "itemtype", "1").getBigDecimal("amount"));
        assertTrue(out.contains("refresh: tccit_assets_reserve_list"));
        assertTrue(out.contains("  [0] itemno=1 ruleid=4001 name=坏账准备计提 zzje=105,000.00 nstzje=105,000.00"));
        // Drilling into a cell opens the detail form with the source table and field in its
        // parameters.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("show form: bdtaxr_datadetails") && l.contains("tableid=9001, fieldname=creditlocalcurrency")));
    }

    @Test
    void y13RuleLessItemTotalStartsAtTheOriginalAmount() throws Exception {
        List<String> out = run("y13-ruleless-original");
        // For a row with no rule (ruleid=0), the total starts at the original 390000, since the
        // adjustment is 0. The full output is passed as the failure message.
        assertTrue(out.contains("  [0] ruleid=0 entrytype=fzjgsummary taxorg=null titlename=手工录入调整金额 itemname= "
                + "itemnumber=1b_fzjgsummary_ amount=390000 adjustamount=0 totalamount=390000 cardadjustexplain="), String.join("\n", out));
    }

    @Test
    void y14RuleFetchCellAdjustmentReturnsTotals() throws Exception {
        List<String> out = run("y14-rule-fetch-dialog");
        assertTrue(out.contains("  [1] ruleid=4012 entrytype=general-cost taxorg=1002 titlename=分公司主营业务成本 itemname=销售商品成本 "
                + "itemnumber=1020101 amount=400000 adjustamount=0 totalamount=400000 cardadjustexplain=null"));
        // The popup returns JSON whose key is spelled adjustsumamout, and the total is formatted
        // with two decimals.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("report cell cell_click_popup returned") && l.contains("\"adjustsumamout\":\"3750000.00\"")));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("call ProfitCostTZFormPlugin.calcSummaryResult")
                && l.contains("{\"itemno\":3,\"itemtype\":\"1020101\",\"amount\":3750000,")));
        // 12345682651234.50 has 14 integer digits, so this adjustment is rejected.
        assertTrue(out.contains("error: 结果值为：“12345682651234.50” ,整数位不允许超过13位，请重新调整。"));
        DynamicObject adjusted = row("tccit_adjust_detail", "taxorg", "1001");
        // The accepted adjustment stores -250000 and leaves datastatus "0" on both the detail row
        // and the edit record.
        amount("-250000", adjusted.getBigDecimal("adjustamount"));
        assertEquals("0", adjusted.getString("datastatus"));
        assertEquals("0", rows("tccit_draft_edit").get(0).getString("datastatus"));
        // This drill-down uses the debit field, while the earlier dialog test used the credit
        // field.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("show form: bdtaxr_datadetails") && l.contains("tableid=9001, fieldname=debitlocalcurrency")));
    }
}
