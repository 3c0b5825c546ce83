package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/** Jobs Y3, Y4, Y10 (softIcQT), Y11, Y12: the annual sheets run from the host runner on examples/. */
class AnnualSheetJobsTest {

    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)),
                Feature.OrderedField)).output());
    }

    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void y3AssetSheets() throws Exception {
        String out = run("y3-assets.json");
        has(out, "[0] itemno=1 ruleid=9001 name=坏账准备 zzje=1,400.76 nstzje=1,400.76", "cell style entryentity[0].zzje back=#DCFAE4",
                "entrytype=zzje, columnType=zzje, ruleid=9001, itemnumber=9001", "\"zzje\":50,\"nstzje\":50",
                "itemno=1-1 ruleid=9101 name=现金损失 itemtype=701030201 zzje=1,025.00", "assetslossamount=650.00 nstzje=375.00",
                "reserveverify=80.00 incomesum=0.00", "assetslossamount=500.00 nstzje=-20.00", "name=合计 itemtype= zzje=<nolink>1,425.00",
                "itemname=房屋折旧 zclx=701020101 bnsszjtxze=9,500.00", "nstz=2,500.00", "bnsszjtxze=8,000.00 bnxsjszc=5,000.00 jszjtxtxtje=3,000.00",
                "entryname=tccit_zczjtx_detail, entrytype=bnjszjtxje", "dump tccit_zczjtx_summary (1 rows)");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void y3DeductSheets() throws Exception {
        String out = run("y3-deduct.json");
        has(out, "[0] itemno=1 itemtype=001 zzje=215.00 nstzje=215.00", "[7] itemno=8 itemtype=008 zzje=<nolink>258.33",
                "zzje=4,000.00 ssje=0.00 nstz=4,000.00", "\"zzje\":120,\"ssje\":120,\"nstz\":0",
                "zzje=3,000.00 taxincome=2,600.00 nstzje=400.00", "name=合计 ruleid=0 zzje=<nolink>3,900.00",
                "zzjeamount=600.00 payamount=450.00 taxamount=450.00 adjustamount=150.00", "dump tccit_period_summary (0 rows)");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void y3OtherSheets() throws Exception {
        String out = run("y3-other.json");
        has(out, "zzje=700.00 taxamount=1,050.00 nstzje=350.00", "itemname=其他调整B ruleid=9402 nstzje=1,234.56",
                "itemname=特殊事项D ruleid=9404 nstzje=-250.00", "income=50,000.00 cost=43,000.00 adjustamount=7,000.00",
                "[8] itemnumber=003 amount=<nolink>77,000.00", "srje=1000000.00 mll=0.15 yjmle=150000.00 fetchok=false",
                "yjmle1=70000.00 fetchok1=true", "entrytype=sjfsdyysjjfjtdzzs");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void y4ProfitSheets() throws Exception {
        String out = run("y4-profit.json");
        has(out, "[0] itemno=1 itemtype=001 amount=<nolink>825,000.50", "[4] itemno=5 itemtype=1010103 amount=20,000.50",
                "[15] itemno=16 itemtype=002 amount=<nolink>3,100.00", "cell style entryentity[4].amount back=#DCFAE4",
                "[0] itemno=1 itemtype=001 amount=<nolink>600,000.00", "[0] itemno=1 itemtype=001 amount=<nolink>82,000.00",
                "itemtype=001_03 amount=<nolink>12,000.00", "\"itemtype\":\"001_02\",\"amount\":300", "itemtype=001_01 amount=<nolink>5,000.00");
        assertFalse(out.contains("exception"), out);
    }

    @Test
    void y10SoftIcQtRows() throws Exception {
        has(run("y10-soft-ic-qt.json"), "[{\"itemno\":1,\"zbname\":\"研发人员占比\",\"jesl\":0.35},{\"itemno\":2,\"zbname\":\"研发费用总额\",\"jesl\":1200000}]");
    }

    @Test
    void y11ExemptIncomeSubPages() throws Exception {
        String out = run("y11-son-get-reduce.json");
        has(out, "qzmssd=5,000,000.00 qzjbsd=1,000,000.00 jmsde=5,500,000.00", "projectname=合计 reducename=——",
                "xmsde=300,000.00 dnyhbl=1 jmsde=300,000.00", "\"yhfs\":\"免税\",\"sheetname\":\"B105051\"", "dump tccit_getredu_sum01 (1 rows)");
        assertFalse(out.contains("渔业项目") || out.contains("exception"), out);
    }

    @Test
    void y12ZeroRating() throws Exception {
        String out = run("y12-zero-rating.json");
        has(out, "\"year\":2024,\"incomeamount\":0,\"payamount\":20000,\"expensingamount\":20000,\"balanceamount\":10000",
                "set sumpayamount = 20000", "set sumincludedamount = 10000", "dump tccit_zero_rating_summary (1 rows)");
        assertFalse(out.contains("ZR002") || out.contains("exception"), out);
    }
}
