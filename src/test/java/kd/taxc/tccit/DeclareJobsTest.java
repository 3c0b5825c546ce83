/*
 * Runs the declaration jobs end to end and checks their output. Each scenario test loads a JSON
 * file from the examples directory, runs it on a fresh Host and asserts that text fragments appear
 * in the joined output. Nothing is cached, so tests that share a file (the d4, d10 and d11 groups)
 * each replay the whole scenario. Two tests skip the host: they call the annual calculation
 * service and the tick-box change service directly with hand-built maps and check exact values.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.vo.DeclareChangeDataCheckCustomVo;
import kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.QysdsnbDeclareReportCalculateServiceImpl;
import kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl.SdsNbCheckDataCustomBeforeChangeServiceImpl;

/** Jobs D1-D12 (declarations) run from the host runner on examples/d*.json. */
class DeclareJobsTest {

    /**
     * Parses the scenario with key order kept as written (OrderedField), runs it on a new Host and
     * joins the output lines with newlines. A fragment can therefore span lines only through an
     * embedded \n.
     */
    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField)).output());
    }

    /**
     * These are plain substring checks: a fragment passes wherever it occurs, and the order
     * between fragments is not checked. The failure message is built lazily from a supplier and
     * carries the missing fragment plus the whole output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void d1QuarterlyParams() throws Exception {
        // The trailing comma in the last fragment means companytype 312 must be followed by
        // another key, so it cannot be the last key of its object.
        has(run("d1-init-params-jb.json"), "\"companytype\":\"210\"", "\"businesstype\":\"2\"", "\"zjgftsdse\":\"500\"", "\"zjgczjzfpsdse\":\"100\"",
                "\"advancepaymode\":\"2\"", "\"preperiodsbbid\":\"6002\"", "\"kjzyhnddmdse\":\"1200\"", "\"isfangdichan\":\"true\"", "\"registertime\":\"2\"",
                "\"isSzHasGroup\":\"false\"", "\"isParticipation\":\"Y\"", "\"zjgSbbid\":\"6004\"", "\"companytype\":\"312\",");
    }

    @Test
    void d1ParamsWithoutRegistrationTime() throws Exception {
        // When the scenario has no registration time, the output must show registertime 1, not the
        // 2 seen in the quarterly run above.
        has(run("d1-init-params-noreg.json"), "\"lastSeasonEndDate\":\"2025-03-31\"", "\"registertime\":\"1\"");
    }

    @Test
    void d2BranchParams() throws Exception {
        has(run("d2-init-params-fzjg.json"), "\"orgname\":\"华南科技有限公司南山分公司\"", "\"zjgsbbid\":\"6101\"", "\"registeraddress\":\"9001\"",
                "{\"orgname\":\"独立纳税有限公司\",\"skssqz\"");
    }

    @Test
    void d3GroupAccrualParams() throws Exception {
        // Amounts are matched as exact text, so scale matters: 200.00 and 500 must appear exactly
        // as written, and -20.50 must keep its sign and both decimals.
        has(run("d3-init-params-citrta.json"), "\"nszlbd_bqybtsdse#nszlb_jtje\":\"200.00\"", "\"nszlbd_jbnsjyjnsdse#nszlb_jtje\":\"500\"",
                "\"latestSkssqq\":\"2025-09-01\"", "\"first_nszlb_jtje_30\":\"500\"", "\"all_nszlb_jtje_32\":\"220.50\"", "\"nszlb_jtje_15\":\"-20.50\"",
                "\"nszlbd_sjyyjsdse\":\"1500\"", "\"skssqz_flag\":\"1\"");
    }

    @Test
    void d4SaveBackToDeclarationMain() throws Exception {
        // Each fragment also fixes which keys sit next to each other in a saved record. The Id Is
        // Null! fragment expects a save without an id to be reported as success false with that
        // message.
        has(run("d4-report-save.json"), "\"bqybtse\":12345.67,\"businesstype\":\"1\",\"isxxwlqy\":\"是\"", "\"bqybtse\":125,\"businesstype\":\"2\"",
                "\"isxxwlqy\":\"1\",\"ybtsdse\":8800.5,\"bqybtse\":-120", "\"message\":\"Id Is Null!\",\"success\":false",
                "\"bqybtse\":11,\"isxxwlqy\":\"0\",\"ybtsdse\":450", "\"ybtsdse\":3300.25,\"bqybtse\":0");
    }

    @Test
    void d4HdzsAnnualSaveTakesActualTaxDue() throws Exception {
        // This reruns the d4 file and pins one whole saved record, so ybtsdse 450 and bqybtse 320
        // must sit side by side in that bill.
        has(run("d4-report-save.json"), "\"billno\":\"HDNB18-BJ01\",\"org\":2201,\"type\":\"qysds_hdzs_nb\",\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-12-31\",\"billstatus\":\"A\",\"ybtsdse\":450,\"bqybtse\":320");
    }

    @Test
    void d5SaveAnnualDraftAndPolicy() throws Exception {
        // Mixes saved-data fragments with log lines such as the deleted policy confirmation. In
        // the entry rows, taxamount 1500 less sumpaytaxamount 1200 gives bnybtsdse 300. The last
        // two fragments expect bnybtsdse 0 for rows of 88.8 against 0 and of 1 against 1.
        has(run("d5-draft-nb-save.json"), "\"tccit_setz_sejs_sum#9#orgid\":\"2501\"", "\"tccit_setz_sejs_sum#10#itemno\":\"10\"",
                "\"type\":\"WP01\",\"sbbno\":\"NB-CD01-2024\",\"isdeclare\":\"1\"", "\"taxamount\":1500,\"sumpaytaxamount\":1200,\"bnybtsdse\":300",
                "deleted tccit_policy_confirm id=7501", "\"softtype\":\"1\"", "{\"id\":7502,",
                "\"type\":\"WP03\",\"entryentity\":[{\"taxamount\":88.8,\"sumpaytaxamount\":0,\"bnybtsdse\":0,",
                "{\"taxamount\":1,\"sumpaytaxamount\":1,\"bnybtsdse\":0,");
    }

    @Test
    void d10SoftIcRate() throws Exception {
        // This reads the same scenario as d10CustomFormulas. The first fragment pins the start of
        // the call log line; the second expects a {C[0]} constant formula for the same key
        // somewhere in the output.
        has(run("d10-custom-formulas.json"), "call QysdsDraftSoftIcCustomeFormulaPlugin.queryByDeclareRequestModel -> {\"tccit_soft_ic_yg_summary_jmbl#tccit_soft_ic_yg_summary_jesl\":{\"cellType\":null,\"formula\":\"{C[0.5]}\"",
                "\"formula\":\"{C[0]}\",\"formulaKey\":\"tccit_soft_ic_yg_summary_jmbl#tccit_soft_ic_yg_summary_jesl\"");
    }

    @Test
    void d6TemplateShape() throws Exception {
        has(run("d6-template-shape.json"),
                "tccit_qysds_tab_A109010#tccit_qysds_tab_tabname\",\"style\":{\"locked\":true}", "tccit_qysds_tab_A101010#tccit_qysds_tab_tabname\",\"style\":{\"locked\":false}",
                "{\"calulate\":false,\"number\":\"A109010_2024\",\"visiable\":false}", "{\"calulate\":true,\"number\":\"DG_A105080\",\"visiable\":true}",
                "{\"calulate\":false,\"number\":\"DG_A105001\",\"visiable\":false}", "\"id\":\"8904\",\"parentid\":\"22100000\"", "\"selected\":\"A107041\"",
                "\"formatStr\":\"#0.0000\",\"scale\":4");
    }

    @Test
    void d7TickBoxChecks() throws Exception {
        // Three check results are expected: a refusal naming a form that still holds data, a pass
        // with an empty message, and a template-data refusal. Tick values are the strings 0 and 1.
        has(run("d7-tick-boxes.json"), "{\"msg\":\"表单“A107010”存在数据，请先清空后再选择。\",\"pass\":false}", "{\"msg\":\"\",\"pass\":true}",
                "{\"msg\":\"模板数据异常。\",\"pass\":false}", "\"tccit_qysds_tab#A107011#tabname\":\"0\"", "\"tccit_qysds_tab_A107040#tccit_qysds_tab_tabname\":\"1\"");
    }

    @Test
    void d8CalculationAndBoard() throws Exception {
        // Expected numbers keep the output's own scale, such as 2.50 for the rate and 35.6700 with
        // four decimals.
        has(run("d8-calc-board.json"), "\"tccit_qysds_a109010_dyn_1#1#tccit_qysds_a109010_dyn_fpse\":\"199.99\"", "\"number\":\"2.50\",\"title\":\"企业所得税税负率\"",
                "saved tcvat_nsrxx id=6501 (changed)", "\"bqybtse\":50000}", "\"number\":\"350.00\",\"title\":\"分配所得税额\"", "\"bqybtse\":120}",
                "\"number\":\"35.6700\"");
    }

    @Test
    void d9AnnualDeclarationPage() throws Exception {
        // The fragments mix confirm, success, error and set lines from the page log with saved
        // bill states, and billstatus B and C must both appear.
        has(run("d9-annual-declare-page.json"), "confirm: 系统将根据上年申报事项对填报表单进行预勾选", "\"tccit_qysds_tab#A107010#tabname\":\"0\"",
                "success: 填报表单预勾选完成。", "set fpbl = 2.50%", "set bqjmse = 50000", "set skssqq = 2023-01-01",
                "error: 当前组织为不就地年报所得税的分支机构，无需生成企业所得税年度申报数据。", "\"billstatus\":\"B\"", "operation audit -> success",
                "\"billstatus\":\"C\",\"declarestatus\":\"undeclared\",\"taxationsys\":1");
    }

    @Test
    void d10CustomFormulas() throws Exception {
        // The formula fragments stop mid-expression, so only their leading terms are fixed. The
        // last fragment checks the evaluated value 400.00 for the same dyn_1 row 2 cell whose
        // formula is matched above.
        has(run("d10-custom-formulas.json"), "tccit_qysds_a107011_10#tccit_qysds_a107011_hj", "call QysdsHjMultiFiveCustomeFormulaPlugin.query -> {}",
                "\"tccit_qysds_a109010_dyn_1#2#tccit_qysds_a109010_dyn_fpse\":{\"cellType\":null,\"formula\":\"{Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_ynsdse]} - (",
                "\"formula\":\"{Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]} - ({Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]}*{Q[tccit_seft_fzjg_entry_1#1#",
                "MAX(0,MIN(",
                "\"tccit_qysds_a109010_dyn_1#2#tccit_qysds_a109010_dyn_fpse\":\"400.00\"");
    }

    @Test
    void d11DynamicRows() throws Exception {
        // The long item id is matched as a bare number, so it must be written unquoted next to
        // itemamount 150.
        has(run("d11-dynamic-rows.json"), "\"tccit_qysds_ext_dyn2#1#itemamount\":150,\"tccit_qysds_ext_dyn2#1#item\":1251291455079617536",
                "\"tccit_qysds_ext_dyn2#1#itemamount\":0,\"tccit_qysds_ext_dyn2#1#item\":9504", "\"tccit_qysds_ext_dyn4#1#itemamount\":150",
                "\"tccit_qysds_fzjgxx_dyn#1#fpse\":275.38", "\"tccit_qysds_a100000_dyna#amount\":170", "\"tccit_qysds_a107050_dyn#1#tze\":100",
                "\"tccit_qysds_a109010_dyn#status\":\"1\"", "call QysdsA06779FetchDataPlugin.query -> null", "\"nszlbd_81#nszlb_jtje\":200",
                "\"nszlbd_29#nszlb_jtje\":50", "\"fzjgseftbd_1#fzjgseftmx_jtse\":11");
    }

    @Test
    void d11BranchWithSplitOnlyGetsZeroDefaults() throws Exception {
        // Pins one whole entry in key order: a branch row that has only a split amount must still
        // carry 0 for ftybsdse and sbse.
        has(run("d11-dynamic-rows.json"), "{\"fzjgseftbd_1#fzjgseftmx_jtse\":5,\"fzjgseftbd_1#fzjgseftmx_ftybsdse\":0,\"fzjgseftbd_1#fzjgseftmx_sbse\":0,\"fzjgseftbd_1#fzjgmc\":\"2533\"");
    }

    @Test
    void d11ReductionRowFor44t() throws Exception {
        has(run("d11-dynamic-rows.json"), "{\"tccit_qysds_a100000_dynb#amount\":40,\"tccit_qysds_a100000_dynb#item\":9917}");
    }

    @Test
    void d12CodePluginValues() throws Exception {
        has(run("d12-code-plugins.json"), "\"declarediff\":\"2\"", "\"value\":\"0.1250\"", "\"isshanghai\":\"false\"", "\"value\":\"1200.00\"",
                "\"value\":\"999\"", "\"value\":\"false\"", "\"value\":\"1,3\"", "call YjCkfsGetValuePlugin.query -> \"\"");
    }

    @Test
    void d12A105120RefusedWithoutIndustry() throws Exception {
        // Pins the full params object in its key order together with value false, so the refusal
        // is tied to that org's request.
        has(run("d12-code-plugins.json"), "{\"params\":{\"skssqz\":\"2024-12-31\",\"orgid\":\"2603\",\"skssqq\":\"2024-01-01\"},\"value\":\"false\"}");
    }

    /** The largest-ratio branch takes the total less every other row, also with ten or more branches. */
    @Test
    void allocationTailDifference() {
        // Builds the data map with the keys the calculator reads: the head-office amount to share
        // out, plus a ratio and a share for each numbered branch row.
        Map<String, String> data = new HashMap<>();
        data.put("tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_fzjgftdsdse", "1000.01");
        BigDecimal others = BigDecimal.ZERO;
        // There are twelve rows. Row 1 has the largest ratio, 0.12, and a share of 120.00; rows 2
        // to 12 have 0.08 and 80.00. The other rows therefore sum to 11 x 80 = 880.00.
        for (int i = 1; i <= 12; i++) {
            String fpse = i == 1 ? "120.00" : "80.00";
            data.put("tccit_qysds_a109010_dyn_1#" + i + "#tccit_qysds_a109010_dyn_fpbl", i == 1 ? "0.12" : "0.08");
            data.put("tccit_qysds_a109010_dyn_1#" + i + "#tccit_qysds_a109010_dyn_fpse", fpse);
            // Only rows 2 to 12 are added up; this is the amount the largest row must balance
            // against.
            others = i == 1 ? others : others.add(new BigDecimal(fpse));
        }
        DeclareRequestModel req = new DeclareRequestModel();
        req.setOrgId(1L);
        req.setSkssqq("2024-01-01");
        req.setSkssqz("2024-12-31");
        DeclareResponseModel resp = new DeclareResponseModel();
        resp.setData(data);
        // The last two arguments are passed as null. The result is read from the data map of the
        // returned model.
        Map<String, String> out = new QysdsnbDeclareReportCalculateServiceImpl().afterCalculate(req, resp, null, null).getData();
        // 1000.01 less 880.00 gives 120.01, one cent above the stored 120.00.
        assertEquals(new BigDecimal("120.01"), new BigDecimal(out.get("tccit_qysds_a109010_dyn_1#1#tccit_qysds_a109010_dyn_fpse")));
        // This checks the balance itself: the other rows plus the adjusted row must equal the
        // head-office amount.
        assertEquals(new BigDecimal("1000.01"), others.add(new BigDecimal(out.get("tccit_qysds_a109010_dyn_1#1#tccit_qysds_a109010_dyn_fpse"))));
        // The fz_99 total row must carry the full 1000.01 as a two-decimal string.
        assertEquals("1000.01", out.get("tccit_qysds_a109010_fz_99#tccit_qysds_a109010_fz_fpse"));
    }

    /** Unticking A107040 unticks its ticked children; ticking a child re-ticks an unticked parent. */
    @Test
    void tickBoxLinks() {
        SdsNbCheckDataCustomBeforeChangeServiceImpl s = new SdsNbCheckDataCustomBeforeChangeServiceImpl();
        DeclareChangeDataCheckCustomVo vo = new DeclareChangeDataCheckCustomVo();
        Map<String, String> cur = new HashMap<>();
        // Ticks are strings: 0 is unticked and 1 is ticked. The child at 2 is in a state that
        // unticking the parent leaves alone.
        cur.put("tccit_qysds_tab#A107040#tabname", "0");
        cur.put("tccit_qysds_tab#A107041#tabname", "1");
        cur.put("tccit_qysds_tab#A107042#tabname", "2");
        vo.setCurrentMap(cur);
        // The change is A107040 going to 0; the children are read from the map that
        // afterChangeData returns.
        vo.setChangeCellId("tccit_qysds_tab#A107040#tabname");
        vo.setChangeCellValue("0");
        Map<String, String> out = s.afterChangeData(vo);
        // The ticked child goes from 1 to 0, while the child at 2 keeps 2.
        assertEquals("0", out.get("tccit_qysds_tab#A107041#tabname"));
        assertEquals("2", out.get("tccit_qysds_tab#A107042#tabname"));
        // The same vo and current map are reused. Changing A107042 to 1 must return 1 for A107040.
        vo.setChangeCellId("tccit_qysds_tab#A107042#tabname");
        vo.setChangeCellValue("1");
        assertEquals("1", s.afterChangeData(vo).get("tccit_qysds_tab#A107040#tabname"));
    }

    /**
     * The two string literals are joined so that the whole formula, up to its closing parenthesis
     * and row 2's fpbl term, is matched.
     */
    @Test
    void d10SeftBlankRatio() throws Exception {
        // A branch row with a blank ratio still gets formulas; the other row balances to the total.
        has(run("d10-seft-blank-fpbl.json"), "\"formula\":\"{Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]} - ("
                + "{Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]}*{Q[tccit_seft_fzjg_entry_1#2#tccit_seft_fzjg_entry_fpbl]})");
    }
}
