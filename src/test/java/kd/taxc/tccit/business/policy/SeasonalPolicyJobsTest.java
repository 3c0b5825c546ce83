/*
 * Runs the seasonal policy jobs S4, S5 and S16 through Host and checks their output lines and
 * stored rows. It also calls the policy-related services directly on rows put into the shared
 * static MemoryStore: company type from the org group, deadline from the tax card, period date
 * arithmetic, and a ratio extension registered through PluginProxy. The direct tests clear the
 * store first so rows from other runs cannot affect the lookups. The plugin test clears its
 * registration in finally.
 */
package kd.taxc.tccit.business.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.extplugin.PluginProxy;
import kd.sdk.taxc.tccit.extpoint.IseasonalPolicyInitFpblService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DeadlineService;

/** S4, S5 and S16 run as the host runner runs them, plus the rules the policy services hold. */
class SeasonalPolicyJobsTest {
    /**
     * Same runner as the year tests: parse with field order kept, run on a fresh Host, return the
     * output lines.
     */
    private static List<String> run(String example) throws Exception {
        String text = Files.readString(Paths.get("examples", example + ".json"));
        return new Host().run(JSON.parseObject(text, Feature.OrderedField)).output();
    }

    /**
     * Picks the seasonal policy whose start date formats to the given yyyy-MM-dd. orElseThrow
     * fails the test if the page saved none.
     */
    private static DynamicObject policy(String start) {
        return MemoryStore.copyOfRows("tccit_seasonal_policy").stream()
                .filter(p -> start.equals(DateUtils.format(p.getDate("startdate")))).findFirst().orElseThrow();
    }

    @Test
    void s4PolicyPageInitialisesSavesAndChecksRatios() throws Exception {
        List<String> out = run("s4-seasonal-policy");
        assertTrue(out.contains("set declaretype = 210"));
        assertTrue(out.contains("error: 请输入[0，1]的数值。"));
        // The head-office and central-allocation ratios sum to 1.15, above 1, so the save is
        // refused.
        assertTrue(out.contains("error: 总机构分摊比例、财政集中分配比例合计值为“1.15”超过1，请修改。"));
        DynamicObject q2 = policy("2024-04-01");
        assertEquals(0, new BigDecimal("0.4").compareTo(q2.getBigDecimal("zjgftbl")));
        assertEquals(0, new BigDecimal("0.35").compareTo(q2.getBigDecimal("qbfzjgftbl")));
        assertEquals(128, q2.getInt("eospersonnum"));
        assertEquals(120, q2.getInt("sospersonnum"));
        assertEquals(2, q2.getDynamicObjectCollection("apitudeentryentity").size());
        assertEquals(1, q2.getDynamicObjectCollection("branchapitudeentryentity").size());
        // The draft main row 9501 has status "1" after the policy save.
        assertEquals("1", MemoryStore.find("tctb_draft_main", 9501L).getString("status"));
        // The Q3 policy is flagged illegal.
        assertTrue(policy("2024-07-01").getBoolean("illegal"));
    }

    @Test
    void s5RuleTabsAndPermission() throws Exception {
        List<String> out = run("s5-conf-tax-reduction");
        // The rule grid prints the income reference as id(number); org1 is null for this row.
        assertTrue(out.contains("  [1] income=7002(YH002) type=3 org1=null"));
        assertTrue(out.contains("hidden: tabotheritem"));
        assertTrue(out.contains("error: 无“预缴申报项规则配置”的查询权限，请联系管理员。"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("show form: tccit_depreciate_rule pk=7201")));
    }

    @Test
    void s16DefaultRatiosAndRow13() throws Exception {
        List<String> out = run("s16-default-ratios");
        // Output positions are fixed, so an extra line printed by the example would shift every
        // index here. The default ratios 0.5, 0.3 and 0.2 sum to 1.
        assertEquals("call DefaultSeasonalPolicyInitFpblService.initFpbl -> {\"qbfzjgftbl\":0.5,\"zjgftbl\":0.3,\"czjzfpbl\":0.2}", out.get(0));
        assertTrue(out.get(2).contains("\"zjgftbl\":0.25,\"czjzfpbl\":0.25"));
        assertTrue(out.get(3).contains("\"qbfzjgftbl\":0.6,\"zjgftbl\":0.4"));
        // Row 13 comes out as 1280 on the first call and 0 on the second.
        assertEquals("call DefaultSeasonCalcSummaryPageImpl.getsjSdse -> {\"13\":1280}", out.get(4));
        assertEquals("call DefaultSeasonCalcSummaryPageImpl.getsjSdse -> {\"13\":0}", out.get(5));
    }

    /**
     * Leaves exactly one org group in the store: effective from 2023-01-01, status "2", billstatus
     * "C", with one row for org 7 whose declaration and shareid vary per case.
     */
    private static void group(String declaration, boolean share) {
        MemoryStore.clear();
        DynamicObject g = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_org_group_latest"));
        g.set("id", 1L);
        g.set("taxtype", "qysds");
        g.set("status", "2");
        g.set("billstatus", "C");
        g.set("effectdate", DateUtils.stringToDate("2023-01-01"));
        DynamicObject row = g.getDynamicObjectCollection("orgrow").addNew();
        row.set("orgid", 7L);
        row.set("declaration", declaration);
        row.set("shareid", share);
        MemoryStore.put("tctb_org_group_latest", g);
    }

    @Test
    void companyTypeFollowsTheGroupRow() {
        group("2", true);
        // Traced: declaration "2" with sharing gives 210, and without sharing 220. Declaration "3"
        // gives 311 or 312 the same way. A date before the 2023-01-01 effective date, or org 8
        // which has no row, gives 100.
        assertEquals("210", DeclareCompanyTypeService.getDeclareCompanyType("7", "2024-06-30"));
        assertEquals("100", DeclareCompanyTypeService.getDeclareCompanyType("7", "2022-12-31"));
        group("2", false);
        assertEquals("220", DeclareCompanyTypeService.getDeclareCompanyType("7", "2024-06-30"));
        group("3", true);
        assertEquals("311", DeclareCompanyTypeService.getDeclareCompanyType("7", "2024-06-30"));
        group("3", false);
        assertEquals("312", DeclareCompanyTypeService.getDeclareCompanyType("7", "2024-06-30"));
        assertEquals("100", DeclareCompanyTypeService.getDeclareCompanyType("8", "2024-06-30"));
    }

    @Test
    void deadlineFollowsTheQysdsCard() {
        // Stores one tax main for org 7 with one qysds card, first set to aysb.
        MemoryStore.clear();
        DynamicObject main = new DynamicObject(EntityMetadataCache.getDataEntityType("tctb_tax_main"));
        main.set("orgid", 7L);
        DynamicObject card = main.getDynamicObjectCollection("categoryentryentity").addNew();
        card.set("taxtype", "qysds");
        card.set("deadline", "aysb");
        MemoryStore.put("tctb_tax_main", main);
        // With aysb, getDeadline returns false and the current tax cycle is "month".
        assertFalse(DeadlineService.getDeadline("7"));
        assertEquals("month", DeadlineService.getCurrentTaxCycle(7L));
        card.set("deadline", "ajsb");
        assertTrue(DeadlineService.getDeadline("7", "sjjt"));
        // Org 8 has no tax main, and getDeadline returns true for it.
        assertTrue(DeadlineService.getDeadline("8"));
    }

    @Test
    void periodArithmetic() {
        // April 1 to June 30 counts as 3 months, inclusive of both ends, and is classed as
        // "season".
        assertEquals(3, DateUtils.getMonthDiff(DateUtils.stringToDate("2024-04-01"), DateUtils.stringToDate("2024-06-30")));
        assertEquals("season", DateUtils.getTaxLimit(DateUtils.stringToDate("2024-04-01"), DateUtils.stringToDate("2024-06-30")));
        // The preceding period of Q2 is Q1, 2024-01-01 to 2024-03-31.
        List<java.util.Date> pre = DateUtils.getPreDate(DateUtils.stringToDate("2024-04-01"), DateUtils.stringToDate("2024-06-30"));
        assertEquals("2024-01-01", DateUtils.format(pre.get(0)));
        assertEquals("2024-03-31", DateUtils.format(pre.get(1)));
        // June 30 moved back three months falls in March, and the last day of that month is
        // 2024-03-31.
        assertEquals("2024-03-31", DateUtils.format(DateUtils.getLastDateOfMonth2(DateUtils.addMonth(DateUtils.stringToDate("2024-06-30"), -3))));
    }

    @Test
    void registeredRatioExtensionReplacesTheDefault() {
        MemoryStore.clear();
        // A five-argument lambda stands for the extension and returns only zjgftbl = 1.
        IseasonalPolicyInitFpblService ext = (o, s, e, t, p) -> java.util.Collections.singletonMap("zjgftbl", BigDecimal.ONE);
        PluginProxy.register("TCCIT_SEASONAL_INIT_FPBL", ext);
        try {
            // callReplaceIfPresent returns the registered extension's result in place of the
            // default, so the list holds one map with zjgftbl 1.
            List<java.util.Map<String, BigDecimal>> r = SeasonalPolicyService.getInitFpbl().callReplaceIfPresent(x -> x.initFpbl("1", "2024-04-01", "2024-06-30", "210", "nssb"));
            assertEquals(1, r.size());
            assertEquals(BigDecimal.ONE, r.get(0).get("zjgftbl"));
        } finally {
            // Clearing in finally keeps the registration from reaching later tests even when an
            // assert fails.
            PluginProxy.clear();
        }
    }
}
