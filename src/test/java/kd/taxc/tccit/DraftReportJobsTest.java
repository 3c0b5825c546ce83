/*
 * Drives the annual working-paper jobs in two ways. Most tests load a JSON scenario from the
 * examples directory, run it on a new Host, and check that the joined output log contains given
 * fragments. Some also check that other fragments are absent or occur a set number of times. The
 * remaining tests build a DeclareRequestModel and DeclareResponseModel by hand and call
 * afterCalculate of TccitNbDgDeclareReportCalculateServiceImpl directly. They check which relief
 * row 4.1-4.6 is marked usable and how branch allocation cells are filled. Those direct tests call
 * seedGroup first, so the org group and branch share bills it loads through a Host run are in
 * place before afterCalculate runs.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.tccit.business.draft.extpoint.impl.TccitNbDgDeclareReportCalculateServiceImpl;

/** Jobs Y16-Y22 (annual working-paper report hooks, one-key generation) run from the host runner on examples/. */
class DraftReportJobsTest {
    /**
     * Relief cell keys are built as R + row + AMT or USE: row "4.5" gives
     * tccit_setz_jmyhhz_summary_4.5#tccit_setz_jmyhhz_summary_amountorratio, and row "4" is the
     * summary row whose amount usable() reports.
     */
    private static final String R = "tccit_setz_jmyhhz_summary_";
    private static final String AMT = "#tccit_setz_jmyhhz_summary_amountorratio";
    /**
     * The usable flag of a relief row; usable() counts a row only when this cell holds exactly
     * "1".
     */
    private static final String USE = "#tccit_setz_jmyhhz_summary_canuse";
    /**
     * Branch entry key with a row index and a field name: String.format(FP, 2, "fpbl") gives
     * tccit_seft_fzjg_entry_1#2#tccit_seft_fzjg_entry_fpbl.
     */
    private static final String FP = "tccit_seft_fzjg_entry_1#%d#tccit_seft_fzjg_entry_%s";
    /**
     * Total allocated tax cell; branchAllocationRules expects it rewritten for org 2402 and left
     * at its input "9" for org 2405.
     */
    private static final String TOTAL = "tccit_seft_fzjg_entry_count#tccit_seft_fzjg_entry_fpsdse";

    /**
     * Feature.OrderedField keeps the scenario's object keys in file order. The output lines are
     * joined with "\n", so a fragment holding "\n" checks that two lines are adjacent and in that
     * order.
     */
    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField)).output());
    }

    /**
     * Plain substring checks in turn; the failure message is built only on failure and carries the
     * missing fragment plus the whole output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void y16OneKeyAnnualDraft() throws Exception {
        String out = run("y16-onekey-annual.json");
        // The second fragment spans a line break, so the deleteData line must end with
        // TccitPolicyPlugin and be followed directly by the runEngine line.
        has(out, "deleteData: YearAccEngine, ProfitFeesTZFormPlugin,", "CalcSummaryPagePlugin, TccitPolicyPlugin\nrunEngine: YearAccEngine,",
                "onekey qysdsnb -> done", "deleted tccit_policy_confirm id=7001", "deleted tccit_dg_b105020_sum id=8101",
                "deleted tccit_dg_b105020_det id=8401", "\"status\":\"3\"", "\"billno\":\"QYSDSNB-202412-", "deleted tccit_adjust_detail id=8501");
        // Only the listed ids may be deleted: ids 7002, 7005, 8102 and 8402 must not appear
        // anywhere in the output.
        assertFalse(out.contains("id=7002") || out.contains("id=7005") || out.contains("id=8102") || out.contains("id=8402"), out);
        // Splitting on a marker gives one more piece than it has occurrences, so pieces minus 1 is
        // the count: here exactly one deletion from tccit_adjust_detail.
        assertEquals(1, out.split("deleted tccit_adjust_detail").length - 1, out);
        // Both runs save the fetched 110 details; the second replaces the first, and A100000-1 row 002 reads them.
        has(out, "deleted tccit_dg_a100000_1_det id=8901", "itemnumber=110 amount=200000.5 adjustamount=0", "set sumamount = 200000.5",
                "dump tccit_dg_a100000_1_det (1 rows)", "\"fetchamount\":200000.5,\"amount\":200000.5,");
    }

    @Test
    void y17AnnualDraftParameters() throws Exception {
        String out = run("y17-draft-init-params.json");
        has(out, "\"quarter1_cyrs\":\"105\"", "\"quarter1_zcze\":\"1050.15\"", "\"quarter2_cyrs\":\"126\"", "\"yxsy_row\":\"4.4\"",
                "\"jmyhhzdg_zzOf4_4_b\":\"1\"", "\"tccit_setz_jmyhhz_summary_4.4.t#tccit_setz_jmyhhz_summary_deductibleratio\":\"0.25\"",
                "\"lastYearSbbid\":\"6501\"", "\"currentq4yjsbbid\":\"6601\"", "\"level_leveldescid1\":\"1067889017892113500\"",
                "\"zjgftbl\":\"0.6\"", "\"czjzfpbl\":\"0.25\"", "\"share\":\"1\"", "\"zjgcysysfp\":\"Y\"", "\"fzjgsefpblByTyshxydm\":\"0.3\"",
                "\"tccit_yh_taxcredit_det_904\":\"9914\"", "\"tccit_dg_b105021_sum_10#tccit_dg_b105021_sum_money\":\"1.00\"",
                "saved tccit_seft_hznsqy_summary id=8805 (changed) {\"id\":8805,\"itemno\":\"5\",\"itemtype\":\"5\",\"amount\":8000");
        // Row 4.4 sets only the _b flag; no _c key may be produced.
        assertFalse(out.contains("jmyhhzdg_zzOf4_4_c"), out);
        // The same parameters are also expected under keys prefixed with tccit_nbdg_zb#1#.
        has(out, "\"tccit_nbdg_zb#1#quarter1_cyrs\":\"105\"", "\"tccit_nbdg_zb#1#zjgftbl\":\"0.6\"");
    }

    /** Two refreshes: the second replaces the first one's working copy ("0"); the year run's "1" rows stay. */
    @Test
    void y17RefreshReplacesWorkingCopy() throws Exception {
        String out = run("y17-refresh-twice.json");
        // Later checks read only the output from the first dump of tccit_dg_a100000_1_det onward,
        // which is the tables' final state rather than earlier log lines. If that dump line is
        // missing, substring(-1) throws instead of failing an assertion.
        String dump = out.substring(out.indexOf("dump tccit_dg_a100000_1_det"));
        has(dump, "dump tccit_dg_a100000_1_det (2 rows)", "{\"id\":8901,", "dump tccit_adjust_detail (1 rows)", "{\"id\":8912,");
        // The 500000 row appears once in the dump, so the second refresh replaced the first one's
        // rows instead of adding to them.
        assertEquals(1, dump.split("\"amount\":500000,\"bizname\"").length - 1, out);
        // Across the whole run, rows are deleted from this table only once.
        assertEquals(1, out.split("deleted tccit_dg_a100000_1_det").length - 1, out);
        has(out, "deleted tccit_adjust_detail id=8911");
    }

    @Test
    void y18CalculationHooks() throws Exception {
        String out = run("y18-draft-calc-hooks.json");
        // One hook call is expected to carry cal_adjustDetailRecord with the two adjusted amounts
        // 70 and 250, and another to carry an empty paramMap.
        has(out, "{\"paramMap\":{\"cal_adjustDetailRecord\":{\"tccit_profit_income_sum_1#tccit_profit_income_sum_amount\":70,"
                + "\"tccit_assets_summary_1#tccit_assets_summary_nstzje\":250}}}", "\"paramMap\":{}}");
        // After calculation, row 4's amount is written with two decimals and branch row 1's
        // allocated tax with four.
        has(out, "\"tccit_setz_jmyhhz_summary_4#tccit_setz_jmyhhz_summary_amountorratio\":\"500.00\"",
                "\"tccit_seft_fzjg_entry_1#1#tccit_seft_fzjg_entry_fpsdse\":\"1400.0000\"");
    }

    @Test
    void y19CellChangeRule() throws Exception {
        String out = run("y19-draft-cell-change.json");
        // Expected results are row 4.4 made unusable, one change that fills the level descid of
        // rows 1 and 2, one that fills only row 2, and one with no changed cells.
        has(out, "\"tccit_setz_jmyhhz_summary_4.4#tccit_setz_jmyhhz_summary_canuse\":\"0\"",
                "{\"tccit_a301010201_level_1#tccit_a301010201_level_leveldescid\":\"1067889017892113500\","
                        + "\"tccit_a301010201_level_2#tccit_a301010201_level_leveldescid\":\"1067889017892113510\"}",
                "{\"tccit_a301010201_level_2#tccit_a301010201_level_leveldescid\":\"1067889017892113500\"}", "\"changeCells\":{}");
    }

    @Test
    void y19ClearedLevelLeavesCells() throws Exception {
        // Clearing row 3's level descid returns empty addRows, changeCells and deleteRows, and the
        // very next line shows arg0 still holding the empty value.
        has(run("y19-draft-cell-change.json"), "-> {\"addRows\":{},\"changeCells\":{},\"deleteRows\":{}}\n"
                + "  arg0 after: {\"tccit_a301010201_level_3#tccit_a301010201_level_leveldescid\":\"\"}");
    }

    @Test
    void y20CustomFormulas() throws Exception {
        String out = run("y20-draft-custom-formulas.json");
        // Each fragment is one generated formula string, with cell references wrapped in {Q[...]}
        // and joined by " + ".
        has(out, "{Q[tccit_jmyhhz_summary_1#1#tccit_jmyhhz_summary_jmse]} + {Q[tccit_jmyhhz_summary_1#4#tccit_jmyhhz_summary_jmse]}",
                "\"formula\":\"{Q[tccit_jmyhhz_summary_1#2#tccit_jmyhhz_summary_jmrate]}\"",
                "{Q[tccit_dg_income_adjust_10#tccit_dg_income_adjust_amount]} + {Q[tccit_zctz_expense_sum_1#1#tccit_zctz_expense_sum_nstzje]}"
                        + " + {Q[tccit_zctz_expense_sum_1#5#tccit_zctz_expense_sum_nstzje]}",
                "{Q[tccit_zczjtx_summary_1#1#tccit_zczjtx_summary_nstz]} + {Q[tccit_zczjtx_summary_1#4#tccit_zczjtx_summary_nstz]}",
                "{Q[tccit_hzdg_msjj_sum_2#tccit_hzdg_msjj_sum_amount]} + {Q[tccit_dg_b105037_sum_1#2#tccit_dg_b105037_sum_mssrje]}");
        // An empty expense table does not stop the depreciation table's formulas.
        has(out.substring(out.lastIndexOf("call TccitNbDraftZlbCustomeFormulaPlugin")),
                "\"formula\":\"{Q[tccit_zczjtx_summary_1#2#tccit_zczjtx_summary_nstz]}\",\"formulaKey\":\"tccit_calc_summary_detail_5a(3)#");
    }

    @Test
    void y21DynamicRowsOfEverySheet() throws Exception {
        String out = run("y21-draft-dyn-rows.json");
        has(out, "check -> false", "check -> true", "\"tccit_dg_b105020_sum_1#2#tccit_dg_b105020_sum_zzje\":\"3000.00\"",
                "\"tccit_thinkofsell_summary_1#1#tccit_thinkofsell_summary_adjustamount\":\"8000.00\"",
                "\"tccit_other_other_sum_1#1#tccit_other_other_sum_nstzje\":\"1234.56\"", "\"dynRowNo\":\"tccit_zero_rating_sum_ent_1#1\"");
        // Splitting on the globalDynrowQuery call marker: calls[0] is the output before the first
        // call, calls[1] runs up to the second call, and calls[2] runs to the end, so a length of
        // 3 means exactly two calls.
        String[] calls = out.split("call CommonDynamicRowListFetchPlugin.globalDynrowQuery");
        assertEquals(3, calls.length, out);
        // The first call lists 33 dynamic rows, counted by occurrences of the dynRowNo key.
        assertEquals(33, calls[1].split("\"dynRowNo\"").length - 1);
        // The second call's output may hold no key beginning with tccit_dg_b105020_sum_1#1#.
        assertFalse(calls[2].contains("tccit_dg_b105020_sum_1#1#"), calls[2]);
    }

    @Test
    void y22B105020Rows() throws Exception {
        String out = run("y22-b105020-dyn-rows.json");
        has(out, "\"tccit_dg_b105020_sum_1#tccit_dg_b105020_sum_zzje\":1100.01", "\"tccit_dg_b105020_sum_1#tccit_dg_b105020_sum_zzje\":3050",
                "\"tccit_dg_b105020_sum_1#tccit_dg_b105020_sum_itemname\":\"冬奥捐赠B\"");
        // This item name must not appear anywhere in the output.
        assertFalse(out.contains("限额捐赠C"), out);
    }

    // ---- relief rows 4.1-4.6 and branch allocation (afterCalculate) ----

    private static Map<String, String> after(long org, Map<String, String> data, String yxsyRow) {
        // Builds a request for the given org over the whole of 2024 and adds yxsy_row to the
        // business map only when it is given. It wraps data in a response, passes null for the
        // last two arguments of afterCalculate, and returns the data of the response it gives
        // back.
        DeclareRequestModel req = new DeclareRequestModel();
        req.setOrgId(org);
        req.setSkssqq("2024-01-01");
        req.setSkssqz("2024-12-31");
        if (yxsyRow != null) {
            req.getBusinessMap().put("yxsy_row", yxsyRow);
        }
        DeclareResponseModel resp = new DeclareResponseModel();
        resp.setData(data);
        return new TccitNbDgDeclareReportCalculateServiceImpl().afterCalculate(req, resp, null, null).getData();
    }

    /**
     * Takes row/amount pairs: relief("4.1", "0", "4.5", "80") maps R+"4.1"+AMT to "0" and
     * R+"4.5"+AMT to "80". An odd argument count throws ArrayIndexOutOfBoundsException on the last
     * pair.
     */
    private static Map<String, String> relief(String... rowAmounts) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < rowAmounts.length; i += 2) {
            m.put(R + rowAmounts[i] + AMT, rowAmounts[i + 1]);
        }
        return m;
    }

    /**
     * Concatenates, in the order 4.1 to 4.6, the rows whose usable flag is "1", then "=" and row
     * 4's amount. Usable row 4.5 with row 4 at 80 gives "4.5=80", no usable row with row 4 at 7
     * gives "=7", and a missing row 4 amount prints "null".
     */
    private static String usable(Map<String, String> d) {
        StringBuilder sb = new StringBuilder();
        for (String r : new String[] {"4.1", "4.2", "4.3", "4.4", "4.5", "4.6"}) {
            if ("1".equals(d.get(R + r + USE))) {
                sb.append(r);
            }
        }
        return sb + "=" + d.get(R + "4" + AMT);
    }

    private static void seedGroup() {
        // Loads group 5401 (tax type qysds) with org 2402 as its own collecting org. It also loads
        // a share bill for 2402 at 2024-12-31 with participation true, and one for 2405 at
        // 2024-06-30 with participation false.
        new Host().run(JSON.parseObject("{\"data\":{\"tctb_org_group_latest\":[{\"id\":5401,\"taxtype\":\"qysds\",\"status\":\"2\","
                + "\"billstatus\":\"C\",\"effectdate\":\"2023-01-01\",\"orgrow\":[{\"orgid\":2402,\"collectorg\":2402,\"shareid\":true,"
                + "\"declaration\":\"2\"}]}],\"tccit_branch_share_bill\":[{\"id\":9401,\"org\":2402,\"period\":\"2024-12-31\","
                + "\"declaration\":\"2\",\"participation\":true},{\"id\":9405,\"org\":2405,\"period\":\"2024-06-30\",\"declaration\":\"2\","
                + "\"participation\":false}]}}"));
    }

    @Test
    void reliefRowRules() {
        seedGroup();
        // exactly one positive row
        assertEquals("4.5=80", usable(after(2405, relief("4.1", "0", "4.5", "80"), "4.2")));
        // several positive: the business parameter's row wins, else the largest, the earliest on a tie
        assertEquals("4.6=50", usable(after(2405, relief("4.2", "300", "4.4", "1200", "4.6", "50"), "4.6")));
        // Without yxsy_row, the largest amount, 1200 on row 4.4, wins and becomes row 4's amount.
        assertEquals("4.4=1200", usable(after(2405, relief("4.2", "300", "4.4", "1200", "4.6", "50"), null)));
        // Equal amounts of 500: the earlier row, 4.2, wins.
        assertEquals("4.2=500", usable(after(2405, relief("4.2", "500", "4.5", "500"), null)));
        // none positive: a small enterprise takes 4.1, others none (row 4 untouched)
        Map<String, String> small = relief("4.1", "0", "4.2", "0");
        // The smalltype cell set to "1" is what makes this data a small enterprise.
        small.put("tccit_small_summary_1#tccit_small_summary_smalltype", "1");
        assertEquals("4.1=0", usable(after(2405, small, null)));
        // Row 4 starts at 7, and 4.2 holds -3, which does not count as positive.
        Map<String, String> none = relief("4", "7", "4.1", "0", "4.2", "-3");
        assertEquals("=7", usable(after(2405, none, null)));
        // Row 4.3 was never supplied, yet its flag is expected to be "0" in the map passed in, so
        // the changes made by afterCalculate are read from that same map.
        assertEquals("0", none.get(R + "4.3" + USE));
    }

    @Test
    void branchAllocationRules() {
        seedGroup();
        // Inputs shared by both calls: tax payable 10000.00, the fzjgdydynssdse amount 4000.00,
        // and ratios 0.35 and 0.1234 for branch rows 1 and 2.
        Map<String, String> d = new HashMap<>();
        d.put("tccit_seft_fzjg_summary_static#tccit_seft_fzjg_summary_ynssdse", "10000.00");
        d.put("tccit_seft_fzjg_summary_static#tccit_seft_fzjg_summary_fzjgdydynssdse", "4000.00");
        d.put(String.format(FP, 1, "fpbl"), "0.35");
        d.put(String.format(FP, 1, "fpsdse"), "0");
        d.put(String.format(FP, 2, "fpbl"), "0.1234");
        d.put(String.format(FP, 2, "fpsdse"), "0");
        d.put(TOTAL, "9");
        // head office (210) taking part in the share scheme: this year's tax payable, total written
        Map<String, String> head = after(2402, new HashMap<>(d), null);
        assertEquals("3500.0000", head.get(String.format(FP, 1, "fpsdse")));
        assertEquals("1234.000000", head.get(String.format(FP, 2, "fpsdse")));
        assertEquals("4734.000000", head.get(TOTAL));
        // no participation: the separately entered amount; an independent org (100) keeps its total cell
        Map<String, String> alone = after(2405, new HashMap<>(d), null);
        assertEquals("1400.0000", alone.get(String.format(FP, 1, "fpsdse")));
        assertEquals("493.600000", alone.get(String.format(FP, 2, "fpsdse")));
        assertEquals("9", alone.get(TOTAL));
    }

    @Test
    void oneKeyRefusal() {
        // A one-step scenario asks for one-key generation of qysdsxx over 2024; the runner has no
        // engine handler for it and logs a refusal instead of running.
        JSONObject sc = JSON.parseObject("{\"steps\":[{\"onekey\":\"qysdsxx\",\"orgId\":\"1\",\"startDate\":\"2024-01-01\","
                + "\"endDate\":\"2024-12-31\"}]}", Feature.OrderedField);
        has(String.join("\n", new Host().run(sc).output()), "onekey qysdsxx -> refused: no engine handler registered for qysdsxx");
    }
}
