/*
 * Runs the annual work-sheet scenarios through the host runner and checks its text output. Each
 * test reads a JSON scenario from examples/, relative to the working directory, and hands it to a
 * new Host. It joins the returned lines, then asserts that given fragments occur somewhere in that
 * text and that no line starts with "exception". Fragments are plain substrings, so they match row
 * dumps written as key=value with grouped decimals as well as JSON fragments written with raw
 * numbers.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/** Jobs Y3-Y12: the annual sheets run from the host runner on the scenarios in examples/. */
class AnnualSheetJobsTest {

    /**
     * Feature.OrderedField keeps object keys in the order the file gives them. The output() lines
     * are joined with newlines so has() can search one string and noErrors() can split it back
     * into lines.
     */
    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)),
                Feature.OrderedField)).output());
    }

    /**
     * Each part is a substring test on the whole output, not a match of a whole line. The failure
     * message is built only when an assertion fails, and it carries the full output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    /** No exception, the adjustment dialogs that the sheets open included. */
    private static void noErrors(String out) {
        // Only lines beginning with "exception" fail the test. Lines beginning "error:" or "tip:"
        // are expected in some scenarios (y6, y5) and pass.
        for (String line : out.split("\n")) {
            assertFalse(line.startsWith("exception"), out);
        }
    }

    @Test
    void y3AssetSheets() throws Exception {
        // The expected figures agree with one another: 1,025.00 − 650.00 = 375.00 in the cash-loss
        // row, and 8,000.00 − 5,000.00 = 3,000.00 in the depreciation row. The fragment with
        // "zzje":50 is matched in JSON form, hence the unformatted number.
        String out = run("y3-assets.json");
        has(out, "[0] itemno=1 ruleid=9001 name=坏账准备 zzje=1,400.76 nstzje=1,400.76", "cell style entryentity[0].zzje back=#DCFAE4",
                "entrytype=zzje, columnType=zzje, ruleid=9001, itemnumber=9001", "\"zzje\":50,\"nstzje\":50",
                "itemno=1-1 ruleid=9101 name=现金损失 itemtype=701030201 zzje=1,025.00", "assetslossamount=650.00 nstzje=375.00",
                "reserveverify=80.00 incomesum=0.00", "assetslossamount=500.00 nstzje=-20.00", "name=合计 itemtype= zzje=<nolink>1,425.00",
                "itemname=房屋折旧 zclx=701020101 bnsszjtxze=9,500.00", "nstz=2,500.00", "bnsszjtxze=8,000.00 bnxsjszc=5,000.00 jszjtxtxtje=3,000.00",
                "entryname=tccit_zczjtx_detail, entrytype=bnjszjtxje", "dump tccit_zczjtx_summary (1 rows)");
        noErrors(out);
    }

    @Test
    void y3DeductSheets() throws Exception {
        // In each checked row the book and tax figures differ by the adjustment: 4,000.00 − 0.00 =
        // 4,000.00, 120 − 120 = 0, 3,000.00 − 2,600.00 = 400.00 and 600.00 − 450.00 = 150.00. The
        // period summary dump must be empty.
        String out = run("y3-deduct.json");
        has(out, "[0] itemno=1 itemtype=001 zzje=215.00 nstzje=215.00", "[7] itemno=8 itemtype=008 zzje=<nolink>258.33",
                "zzje=4,000.00 ssje=0.00 nstz=4,000.00", "\"zzje\":120,\"ssje\":120,\"nstz\":0",
                "zzje=3,000.00 taxincome=2,600.00 nstzje=400.00", "name=合计 ruleid=0 zzje=<nolink>3,900.00",
                "zzjeamount=600.00 payamount=450.00 taxamount=450.00 adjustamount=150.00", "dump tccit_period_summary (0 rows)",
                "[0] ruleid=9306 entrytype=zzje taxorg=0 titlename=税前扣除一A itemname=税前扣除一 itemnumber=3010701 amount=200");
        noErrors(out);
    }

    @Test
    void y3OtherSheets() throws Exception {
        // The fragments agree arithmetically: 1,050.00 − 700.00 = 350.00, 50,000.00 − 43,000.00 =
        // 7,000.00, and 1,000,000 × 0.15 = 150,000.
        String out = run("y3-other.json");
        has(out, "zzje=700.00 taxamount=1,050.00 nstzje=350.00", "itemname=其他调整B ruleid=9402 nstzje=1,234.56",
                "itemname=特殊事项D ruleid=9404 nstzje=-250.00", "income=50,000.00 cost=43,000.00 adjustamount=7,000.00",
                "[8] itemnumber=003 amount=<nolink>77,000.00", "srje=1000000.00 mll=0.15 yjmle=150000.00 fetchok=false",
                "yjmle1=70000.00 fetchok1=true", "entrytype=sjfsdyysjjfjtdzzs",
                "[0] ruleid=9502 entrytype=sjfsdyysjjfjtdzzs taxorg=0 titlename=开发税金G itemname=房地产开发-税金 itemnumber=8010502 amount=5000");
        noErrors(out);
    }

    @Test
    void y4ProfitSheets() throws Exception {
        // Several sheets dump rows under the same indexes, so [0] is expected with differing
        // amounts (825,000.50, 600,000.00, 82,000.00, 907,000.50). The search is over the whole
        // output, so each of these matches wherever it occurs.
        String out = run("y4-profit.json");
        has(out, "[0] itemno=1 itemtype=001 amount=<nolink>825,000.50", "[4] itemno=5 itemtype=1010103 amount=20,000.50",
                "[15] itemno=16 itemtype=002 amount=<nolink>3,100.00", "cell style entryentity[4].amount back=#DCFAE4",
                "[0] itemno=1 itemtype=001 amount=<nolink>600,000.00", "[0] itemno=1 itemtype=001 amount=<nolink>82,000.00",
                "itemtype=001_03 amount=<nolink>12,000.00", "\"itemtype\":\"001_02\",\"amount\":300", "itemtype=001_01 amount=<nolink>5,000.00",
                "[0] itemno=1 itemtype=001 amount=<nolink>907,000.50", "[4] itemno=5 itemtype=001_04 amount=<nolink>81,000.00",
                "[14] itemno=15 itemtype=002 amount=<nolink>178,400.50", "[17] itemno=18 itemtype=003 amount=<nolink>181,200.50",
                "[0] ruleid=9802 entrytype=general-income taxorg=0 titlename=一般收入1010103 itemname=一般收入1010103 itemnumber=1010103 amount=20000");
        noErrors(out);
    }

    @Test
    void y3B105093TaxLinkAfterRevenueLinkCarriesNoRule() throws Exception {
        String out = run("y3-b105093-links.json");
        // Only the second link row is checked: it must carry rule id 0, a null tax org and an item
        // number ending in "_".
        has(out, "[1] ruleid=0 entrytype=sjfsdyysjjfjtdzzs taxorg=null titlename=手工录入调整金额 itemname= itemnumber=8010502_ amount=0");
        noErrors(out);
    }

    @Test
    void y5DerivedSummaries() throws Exception {
        String out = run("y5-summaries.json");
        // After a sub-row such as 10a the index no longer equals the item number ([19] is item
        // 16). The tip line is a range notice, not an exception, so noErrors() still passes.
        has(out, "[4] itemno=5 itemtype=5 amount=4355.76", "[10] itemno=11 itemtype=11 amount=250", "[4] itemno=5 itemtype=5 amount=151250",
                "[8] itemno=9 itemtype=9 amount=830840.32", "[10] itemno=10a itemtype=10a amount=60,000.00",
                "[19] itemno=16 itemtype=16 amount=<nolink>24,192.00", "tip: 民族自治地区减征幅度需在 0%-100% 区间。",
                "[18] itemno=15 itemtype=15 amount=0.50", "[20] itemno=17 itemtype=17 amount=<nolink>120,960.00");
        noErrors(out);
        // A second scenario is run inline. Its output is only searched, and noErrors() is not
        // applied to it.
        has(run("y5-sejs-share.json"), "[18] itemno=15 itemtype=15 amount=0.30", "\"itemno\":\"17\",\"itemtype\":\"17\",\"amount\":94000");
    }

    @Test
    void y5SejsRatioRowsStayPercentAfterLaterRequests() throws Exception {
        String out = run("y5-sejs-percent.json");
        noErrors(out);
        // The search starts at the last dump of the 21-row entry, so only the state after every
        // later request counts. If no such dump exists, lastIndexOf gives -1 and substring throws,
        // which errors the test.
        has(out.substring(out.lastIndexOf("entry entryentity: 21 rows")), "[1] itemno=2 itemtype=2 amount=<nolink>25.00%",
                "[18] itemno=15 itemtype=15 amount=30.00%");
    }

    @Test
    void y6ConsolidatedSheets() throws Exception {
        String out = run("y6-hznsqy.json");
        // 35000 × 0.6 = 21000 ties the set fzjgdydynssdse value to the fpsdse in the JSON
        // fragment. The expected error line rejects a 15-digit total against a 13-digit limit, and
        // because it starts with "error:" it does not trip noErrors().
        has(out, "[2] itemno=1b itemtype=1b amount=390000", "[6] itemno=2 itemtype=2 amount=720000", "[20] itemno=7 itemtype=7 amount=102900",
                "[13] itemno=3a itemtype=3a amount=40000", "[18] itemno=5 itemtype=5 amount=133000", "set fzjgdydynssdse = 35000",
                "\"fpbl\":0.6,\"fpsdse\":21000", "error: 数据保存失败：第2b行数据计合计结果为123456789012345，金额整数位长度不能超过13位。");
        noErrors(out);
    }

    @Test
    void y7ReductionSummary() throws Exception {
        String out = run("y7-jmyhhz.json");
        // Each jmse equals ftsde × jmrate × ftrate: 1,000,000 × 0.25 × 1 = 250,000 and 1,000,000 ×
        // 0.1 × 1 = 100,000.
        has(out, "[0] companytype=961 taxorgname=甲公司 ftrate=1 ftsde=1000000 jmrate=0.25 jmse=250000",
                "[1] companytype=962 taxorgname=甲公司 ftrate=1 ftsde=1000000 jmrate=0.1 jmse=100000", "dump tccit_jmyhhz_summary (2 rows)");
        noErrors(out);
    }

    @Test
    void y8LossCarryForward() throws Exception {
        String out = run("y8-loss-carry.json");
        // In the 2020 row, happenyear plus yjjznx gives ksdqnd (2020 + 5 = 2025), and 200,000.00 −
        // 50,000.00 = 150,000.00 matches syjnsdmb. The total row fills its text columns with "*".
        has(out, "billno=KS2020 happenyear=2020 losstype=jnsd name=一般企业 yjjznx=5 ksdqnd=2025 lossmoney=-200,000.00 ymbksje=50,000.00",
                "syjnsdmb=150,000.00 bnkmbksje=-400,000.00 syjwsdmb=0.00 dnkjzyhndksje=250,000.00", "happenyear=2024 losstype=jnsd",
                "happenyear=合计 losstype=* name=* yjjznx=* ksdqnd=* lossmoney=-600,000.00");
        // The check is on the whole output, so KS2018 must appear in no dump and no message.
        assertFalse(out.contains("KS2018"), out);
        noErrors(out);
    }

    @Test
    void y9SmallEnterprise() throws Exception {
        String out = run("y9-small-enterprise.json");
        // The JSON fragment for org 200 carries smalltype "false" and a zero deduction, while the
        // set lines show true and 75000; both must occur in the same run.
        has(out, "set smalltype = true", "set smalldeductamount = 75000", "quarter4=175.00 yearavg=141.00",
                "quarter4=2,800.00 yearavg=2,425.00 match=1", "yearavg=1,500,000.00 match=1", "cell style entryentity[0].quarter4",
                "\"orgid\":200,\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-12-31\",\"smalltype\":\"false\",\"smalldeductamount\":0");
        noErrors(out);
    }

    @Test
    void y10SoftIc() throws Exception {
        String out = run("y10-soft-ic.json");
        // The JSON fragments check that jmfs is stored as 6011 with jmfsnumber "120" beside it,
        // while the row dump shows 120 with its label.
        has(out, "[0] itemno=1 jmfs=120 软件企业三减半 hlnd=2022", "[1] itemno=2 jmfs=510 项目所得减免二免三减半（免税） hlnd=2023",
                "[16] itemno1=17 itemtype=jmse jesl=100,000.00", "[9] itemno1=10 itemtype=fhtjdxssr jesl=15,000,000.00",
                "[13] itemno1=14 itemtype=指标三 jesl=3.00", "set syyhzc = 0", "\"syyhzc\":\"1\"",
                "\"jmfs\":6011,\"jmfsnumber\":\"120\"", "\"formula\":\"{C[0.125]}\"");
        noErrors(out);
    }

    @Test
    void y10SoftIcQtRows() throws Exception {
        // The two rows are compared, in order, as one exact JSON array.
        has(run("y10-soft-ic-qt.json"), "[{\"itemno\":1,\"zbname\":\"研发人员占比\",\"jesl\":0.35},{\"itemno\":2,\"zbname\":\"研发费用总额\",\"jesl\":1200000}]");
    }

    @Test
    void y11ExemptIncomeSubPages() throws Exception {
        String out = run("y11-son-get-reduce.json");
        // 300,000.00 × 1 = 300,000.00 links xmsde, dnyhbl and jmsde. The project name in the
        // assertFalse below must be absent from all output.
        has(out, "qzmssd=5,000,000.00 qzjbsd=1,000,000.00 jmsde=5,500,000.00", "projectname=合计 reducename=——",
                "xmsde=300,000.00 dnyhbl=1 jmsde=300,000.00", "\"yhfs\":\"免税\",\"sheetname\":\"B105051\"", "dump tccit_getredu_sum01 (1 rows)");
        assertFalse(out.contains("渔业项目"), out);
        noErrors(out);
    }

    @Test
    void y12ZeroRating() throws Exception {
        String out = run("y12-zero-rating.json");
        // sumpayamount 20000 matches the payamount of the single 2024 row.
        has(out, "\"year\":2024,\"incomeamount\":0,\"payamount\":20000,\"expensingamount\":20000,\"balanceamount\":10000",
                "set sumpayamount = 20000", "set sumincludedamount = 10000", "dump tccit_zero_rating_summary (1 rows)");
        assertFalse(out.contains("ZR002"), out);
        noErrors(out);
    }

    @Test
    void y6ParticipationLastBranchShare() throws Exception {
        // With participation every share is taken of row 3, the last one as well.
        String out = run("y6-fzjg-participation.json");
        // Only the second branch row is checked, with its three factor columns, its ratio 0.4 and
        // its share 32000.
        has(out, "[1] itemno=2 yysr=200 zgxc=100 zcze=50 fpbl=0.4 fpsdse=32000");
        noErrors(out);
    }

    /**
     * The same scenario output holds row 7 at 102900, checked in y6ConsolidatedSheets, and again
     * after the edit: 102900 + 10000 = 112900.
     */
    @Test
    void y6EditRecomputesRow7() throws Exception {
        // Lowering 2b by 10000 raises 3a, 5 and so 7 by 10000.
        has(run("y6-hznsqy.json"), "[20] itemno=7 itemtype=7 amount=112900");
    }

    @Test
    void y10MatchingMapEntry() throws Exception {
        // The map's first tree entry is for another company type; the matching second one gives 120.
        String out = run("y10-soft-ic-map.json");
        has(out, "[0] itemno=1 jmfs=120 软件企业三减半 hlnd=2022");
        noErrors(out);
    }

    @Test
    void y11RecalcMidYearPeriod() throws Exception {
        // Two recalculations of a period starting on 1 March leave one row, not two.
        String out = run("y11-son-get-reduce-midyear.json");
        has(out, "projectname=合计 reducename=—— income=500,000.00");
        noErrors(out);
    }

    @Test
    void y12GroupHeaderTotals() throws Exception {
        // The member org's 7000 counts in the header as it does in the list.
        String out = run("y12-zero-rating-group.json");
        has(out, "set sumpayamount = 27000");
        noErrors(out);
    }

    @Test
    void y4FinanceCostTotal() throws Exception {
        // Row 001 adds the securities subtotal 001_03 (1000) to the insurance one (500).
        String out = run("y4-finance-cost.json");
        // 1,000 + 500 = 1,500.00 shows that both subtotals entered row 001.
        has(out, "[0] itemno=1 itemtype=001 amount=<nolink>1,500.00");
        noErrors(out);
    }
}
