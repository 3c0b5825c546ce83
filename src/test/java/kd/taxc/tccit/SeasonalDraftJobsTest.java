/*
 * Checks the quarterly draft jobs through the host runner by substring, and tests several 2025
 * overview formulas directly. Scenario outputs are cached in a static map by file name. Tests that
 * name the same file (s6 and s9, and s11 to s14) therefore run it once and read the same text. The
 * cache is static, so it outlives the per-test instances JUnit creates. The formula test builds
 * one value map and evaluates named items from Q_FORMULA_ITEMS against it.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.tccit.business.draft.SecSeasonalCalcSummaryPageService;

/** Jobs S1-S3, S6-S9, S11-S14 (quarterly draft wizard, overviews, split, export, draft pages) on examples/. */
class SeasonalDraftJobsTest {

    /**
     * The key is the scenario file name and the value is its joined output. Entries are only ever
     * added.
     */
    private static final Map<String, String> RUNS = new HashMap<>();

    /** The output of a scenario (run once, shared by the jobs it shows). */
    private static String run(String scenario) throws Exception {
        // On the first request for a name, the scenario is parsed with its key order kept, run on
        // a new Host, and its output lines are joined with newlines. Later requests return the
        // stored text.
        if (!RUNS.containsKey(scenario)) {
            RUNS.put(scenario, String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField)).output()));
        }
        return RUNS.get(scenario);
    }

    /**
     * These are plain substring checks with no order between fragments; a failure reports the
     * missing fragment and the whole output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void s1WizardNssb() throws Exception {
        // The newlines inside the first fragment require the three set lines to be adjacent and in
        // that order. The draft-number fragment stops before the serial, so any serial passes.
        has(run("s1-wizard-nssb.json"), "set skssqz = 2025-05-20\nset skssqq = 2025-04-01\nset skssqz = 2025-06-30",
                "success: 已创建底稿“CIT-WP11-202506-", "task progress: 100%", "show form: tccit_yj_account_select",
                "show form: tccit_seasonal_calc_page", "itemno=8 name=减：弥补以前年度亏损 sumamount=97000",
                "itemno=9 name=实际利润额（3+4-5-6-7-8） sumamount=0",
                "confirm: 重新获取将清除当前底稿的取数结果并重新取数，是否继续？", "operateType=refetch", "deleted tccit_profit_summary", "confirm answered: Yes", "deleted tccit_seasonal_policy",
                "\"status\":\"1\",\"billstatus\":\"A\"");
    }

    @Test
    void s1WizardSjjtRefusedStep() throws Exception {
        String out = run("s1-wizard-sjjt.json");
        // The account-org lookup is expected to be filtered to id 2001, and the accrual row name
        // must carry sumamount 19400.
        has(out, "error: 计提底稿核算组织不能为空。", "f7 accountorg: bos_org list lookup filter=[id in [2001]]",
                "set accountorg = 2001(HS01)", "show form: tccit_seasonal_calc_page", "\"name\":\"本期应计提（冲回）所得税额（11-12-13-14）\",\"sumamount\":19400");
        // the refused step shows no page 2 before the account org is picked
        assertTrue(out.indexOf("show form: tccit_yj_account_select") > out.indexOf("set accountorg = 2001(HS01)"));
    }

    @Test
    void s2ProvisionBill() throws Exception {
        // The tips, the status changes and the final dump of 0 rows show the bill being made once,
        // refused a second time, and then deleted.
        has(run("s2-provision.json"), "tip: 仅允许已审核的底稿生成计提单。", "状态变为B。", "状态变为C。", "success: 生成计提单成功。",
                "\"entitynumber\":\"EITACCURE-WP11-202506-", "\"amount\":19400", "tip: 该底稿已生成计提单。",
                "list itp_proviston_taxes: 1 rows", "success: 删除计提单成功。", "dump itp_proviston_taxes (0 rows)");
    }

    @Test
    void s3ExportWorkbook() throws Exception {
        String out = run("s3-export.json");
        // Captures the first non-blank token after "open url: " as the address of the exported
        // file.
        Matcher m = Pattern.compile("open url: (\\S+)").matcher(out);
        // Fails with the whole output if no URL was opened, before group(1) is read.
        assertTrue(m.find(), out);
        // The export call must return that same URL on one call and an empty string on another.
        has(out, "call TccitJbDgDeclareReportExportServiceImpl.getExcelDataURLForImpTemplateByType -> \"" + m.group(1) + "\"",
                "call TccitJbDgDeclareReportExportServiceImpl.getExcelDataURLForImpTemplateByType -> \"\"");
        // Cells are named by sheet and address; C7 must show a thousands-separated amount with two
        // decimals.
        has(out, "workbook 税额计算总览表!B2 = CIT-WP11-202506-9500", "workbook 税额计算总览表!B7 = 营业收入",
                "workbook 税额计算总览表!C7 = 1,150,000.00");
        // The URL goes to a URI and then to a File, so it must be a file URI. Try-with-resources
        // closes the workbook, and index 1 is the second sheet.
        try (Workbook wb = WorkbookFactory.create(new File(new URI(m.group(1))))) {
            assertTrue(wb.isSheetHidden(1));
        }
    }

    @Test
    void s6CalcTabContainer() throws Exception {
        String out = run("s9-split-edit.json");
        // The check below compares the first short match with the last full match. They are equal
        // only when the full line, with ADDNEW, InContainer and these params, occurs once and is
        // the first split page shown.
        has(out, "show form: tccit_sec_seasonal_page", "show form: tccit_seasonal_split_page");
        // switching back to a tab already shown reuses its page: one split page only
        assertEquals(out.indexOf("show form: tccit_seasonal_split_page"), out.lastIndexOf("show form: tccit_seasonal_split_page status=ADDNEW show=InContainer params={orgid=1001, skssqq=2025-07-01"));
    }

    @Test
    void s7OldOverviewHeadOfficeAndBranch() throws Exception {
        // Row names and amounts are matched exactly. For businesstype 3, row 4 is 19700 x 40% x
        // 0.5 = 3940, and row 5 is 19700 - 3940 = 15760, following the formulas in the row names.
        has(run("s7-overview-group.json"), "set businesstype = 2", "itemno=17 name=其中：总机构分摊应补（退）所得税额（15×总机构分摊比例） sumamount=9850",
                "itemno=20 name=民族自治地区企业所得税地方分享部分减征幅度 sumamount=0.5", "itemno=21 name=减：民族自治地区企业所得税地方分享部分减征额 sumamount=1970",
                "itemno=22 name=本期实际应计提（冲回）所得税额 sumamount=17730", "\"branchorgid\":1002,\"branchspiltratio\":1,\"branchybtse\":19700",
                "set businesstype = 3", "itemno=4 name=减：民族自治地区企业所得税地方分享部分减征额（2×40%×3） sumamount=3940",
                "itemno=5 name=本期实际应计提（冲回）所得税额（2-4） sumamount=15760",
                // each request has new plug-ins: a second edit of row 13 still shows each row once
                "set sumamount[24] = 10000\nset matchsmall = true\nentry treeentryentity: 38 rows",
                "itemno=15 name=本期应计提（冲回）所得税额（11-12-13-14） sumamount=29400",
                // an edit on a submitted draft is refused and rolled back without recalculating or saving
                "set sumamount[35] = 0.3\ntip: 当前底稿已经提交或审核，不允许修改数据。\ndump tpo_declare_main_tsd");
    }

    @Test
    void s7HdzsRow10FromLastQuarter() throws Exception {
        has(run("s7-hdzs-last-quarter.json"), "itemno=10 name=减：本年实际已缴纳所得税额 sumamount=320");
    }

    @Test
    void s8NewOverviewWithLinkedRecalc() throws Exception {
        // Row 35's 56940 is half of row 32's 113880. Row 40's 11388 equals 56940 x 0.4 x 0.5, and
        // row 41's 45552 is 56940 - 11388.
        has(run("s8-overview-2025.json"), "show form: tccit_sec_seasonal_page", "itemno=32 name=本期应补（退）所得税额（27-28-29-30-31） sumamount=113880",
                "itemno=35 name=总机构本期分摊应补（退）所得税额（36+37+38） sumamount=56940", "set sumamount[67] = 0.5",
                "itemno=40 name=减：民族自治地区企业所得税地方分享部分减征额 sumamount=11388", "itemno=41 name=本期实际应补（退）所得税额 sumamount=45552",
                "itemno=5 name=本期实际应补（退）所得税额（2-4） sumamount=15760");
    }

    @Test
    void s9SplitEditSurvivesReload() throws Exception {
        String out = run("s9-split-edit.json");
        // The edited 51940 is 56940 less branchljyjtsdse 5000. The reduction 10388 is 0.2 of
        // 51940, and 41552 is what remains.
        has(out, "show form: tccit_seasonal_split_page", "branchybtse=56940 branchreductionratio=0 branchreductiontax=0 sjybtsdse=56940",
                "\"branchljyjtsdse\":5000", "\"branchybtse\":51940,\"branchreductiontax\":10388,\"branchsjyjtsdse\":41552");
        // the split rule rounds 0.4 x ratio to 2 decimals: 0.333 gives 0.13
        String dump = out.substring(out.lastIndexOf("dump tccit_seasonal_split_sjjt"));
        // Only the text after the last dump is searched, so these values must hold after the
        // reload; with no dump line, substring throws. 51940 x 0.13 gives 6752.2, and 51940 -
        // 6752.2 gives 45187.8.
        has(dump, "\"branchreductionratio\":0.333", "\"branchreductiontax\":6752.2", "\"branchsjyjtsdse\":45187.8", "\"qbfzjgftbl\":0.5");
    }

    @Test
    void s11QuarterlyDraftGrids() throws Exception {
        // The grid row, the modal dialog and the tax-item line each check one part of the draft
        // pages scenario.
        has(run("s11-draft-pages.json"), "[22] itemno=18 type=profit bqfse=350000 bqlje=350000", "show form: tccit_detail_tz_dialog status=ADDNEW show=Modal",
                "taxpayer=华东总公司 taxorg=1001(HD01) rule=2301(R2301)", "itemtype=2206(R2206) dmbl=0.1 amount=2400 zysbtze=24000", "[0] item=item1 amount=6000");
    }

    @Test
    void s12DraftTree() throws Exception {
        has(run("s11-draft-pages.json"), "focus treeviewap: 资产总额:资产总额", "show form: tccit_assets_data", "show form: tccit_accounting_profit",
                "focus treeviewap: 税款分摊:税款分摊");
    }

    @Test
    void s13LossRecovery() throws Exception {
        // Three neighbouring recovery rows are pinned by index, id and amount; the last one is at
        // 0.
        has(run("s11-draft-pages.json"), "saved tccit_recoup_deficit_bill id=9908 (changed)", "[7] id=9908 item=item8 amount=150000",
                "[8] id=9909 item=item9 amount=120000", "[9] id=9910 item=item10 amount=0");
    }

    @Test
    void s14ZeroRatingIn() throws Exception {
        // The zero-rating entry must carry its serial number, type, fiscal amount and zero-rating
        // amount in this order.
        has(run("s11-draft-pages.json"), "readonly=true} as zero", "serialno=1 incomedate=2025-05-10 type=1 fiscalamount=500000 zeroratingamount=30000");
    }

    @Test
    void overviewFormulas2025() {
        // One map holds every input for all the cases. Later cases still see the keys that earlier
        // ones set, so the order of the puts is part of each case.
        Map<String, BigDecimal> v = new HashMap<>();
        v.put("25", new BigDecimal("1000000"));
        v.put("26", new BigDecimal("0.25"));
        // compareTo ignores scale, so 250000.00 would also pass. Item 27 is 1000000 x 0.25.
        assertEquals(0, new BigDecimal("250000").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("27"), v)));
        v.put("25", new BigDecimal("-5"));
        // With 25 at -5, item 27 gives 0, not -1.25.
        assertEquals(0, BigDecimal.ZERO.compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("27"), v)));
        // 32: floored at 0 for a filing draft (1), a refund kept for an accrual draft (0)
        v.put("27", new BigDecimal("100"));
        v.put("30", new BigDecimal("150"));
        v.put("draftpurpose", BigDecimal.ONE);
        // Item 27 less item 30 is 100 - 150 = -50, so a draftpurpose of 1 gives 0.
        assertEquals(0, BigDecimal.ZERO.compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("32"), v)));
        v.put("draftpurpose", BigDecimal.ZERO);
        assertEquals(0, new BigDecimal("-50").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("32"), v)));
        // 38(3): the department share of 33-34 with participation, of what is left after 36(2) and 37(2) without
        v.put("businesstype", new BigDecimal("2"));
        v.put("33", new BigDecimal("100"));
        v.put("36(2)", new BigDecimal("25"));
        v.put("37(2)", new BigDecimal("25"));
        v.put("dgdlscjybmbl", new BigDecimal("0.5"));
        v.put("participation", BigDecimal.ONE);
        // With participation 1: 100 x 0.5 = 50.
        assertEquals(0, new BigDecimal("50").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("38(3)"), v)));
        v.put("participation", BigDecimal.ZERO);
        // Without participation: (100 - 25 - 25) x 0.5 = 25.
        assertEquals(0, new BigDecimal("25").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("38(3)"), v)));
        // 40/41: 35 x 0.4 x 39 for the cross-region head office
        v.put("35", new BigDecimal("1000"));
        v.put("39", new BigDecimal("0.5"));
        // 1000 x 0.4 x 0.5 = 200.
        assertEquals(0, new BigDecimal("200").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("40"), v)));
        v.put("40", new BigDecimal("200"));
        // Item 41 reads item 40 from the map, so 40 is put in first; 1000 - 200 gives 800.
        assertEquals(0, new BigDecimal("800").compareTo(CalculateService.calculateExpress(SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS.get("41"), v)));
    }
}
