/*
 * Runs the tax-book and import scenarios through the host runner and checks the joined output for
 * expected fragments. It also makes one absence check in t2. Each call re-reads and re-runs its
 * file, so tests that share a file (the t3 pair, the t12 pair and the t14 resync pair) each replay
 * it. Expected text covers field sets, import row verdicts with their messages, saved and deleted
 * records, lists and dumps.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/** Jobs T1-T18 (tax books and imports) run from the host runner on the scenarios in examples/. */
class TaxbookJobsTest {

    /**
     * OrderedField keeps the file's key order for the host.
     */
    private static String run(String scenario) throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField);
        List<String> out = new Host().run(json).output();
        // Lines are joined with newlines, so a fragment with \n matches lines that are adjacent.
        return String.join("\n", out);
    }

    /**
     * A failure reports the missing fragment together with the whole output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void t1InvestAssetEditAndImport() throws Exception {
        // Import rows 2 to 4 must be cancelled with their messages, and ljjsjc 1008 must sit next
        // to 1000 and 8, its two parts.
        has(run("t1-invest-asset.json"), "set ljtzcbrzje = 3000", "set yczzczmjz = 300", "“投资成本入账金额”合计值格式不正确",
                "import row 2: cancelled [须满足条件：投资成本入账金额≥0。]", "import row 3: cancelled [“投资比例”请录入[0，1]的小数。]",
                "import row 4: cancelled [已存在相同资产编码，请修改。]", "\"ljtzcbrzje\":1000,\"ljjysf\":8,\"ljjsjc\":1008",
                "saved tccit_invest_cysy id=7001 (changed)");
    }

    @Test
    void t2InvestAssetList() throws Exception {
        String out = run("t2-invest-asset-list.json");
        has(out, "filter f7 assettype.projectname: filters=[parent.number = 1]",
                "error: “ZC001,ZC001”：存在已经关联的数据，无法删除。", "confirm answered: Yes", "deleted tccit_new_invest_asset id=5002");
        // Id 5003 must not appear anywhere in the output, so that bill is neither deleted nor
        // listed.
        assertFalse(out.contains("id=5003"), "the other org's bill of the same number stays");
    }

    @Test
    void t3InvestDispose() throws Exception {
        // The ssje fragments pair a gain of 220 with swczsyss 1 and a loss of -150 with swczsyss
        // 2.
        has(run("t3-invest-dispose.json"), "set ljtzcbrzje = 1500", "tip: 资产处置时间应晚于该资产的入账时间。", "set swczsyss[0] = 2",
                "import row 2: cancelled [资产价值变动时间应晚于该资产的取得时间。]", "import row 4: cancelled [请录入“特殊性税务处理税收金额”。]",
                "import row 5: cancelled [须满足条件：数值“资产处置收入”≥0。]", "\"ssje\":220,\"swczsyss\":\"1\"", "\"ssje\":-150,\"swczsyss\":\"2\"");
    }

    @Test
    void t3ImportedRowWithoutDisposalIncomeCountsItAsZero() throws Exception {
        has(run("t3-invest-dispose.json"), "\"ssje\":-280,\"swczsyss\":\"2\"");
    }

    @Test
    void t4InvestCysy() throws Exception {
        // The combo must offer exactly the two listed types. Import rows 4 and 6 are refused for
        // the amount rule and the investment-type rule.
        has(run("t4-invest-cysy.json"), "set investratio[0] = 0.5", "set investratio[1] = 0.2", "set qrsrje[0] = 500",
                "combo cysytype items [1=股息红利, 3=其他]", "import row 1: saved", "import row 4: cancelled [免税收入金额须满足条件：免税收入金额≤确认收入金额。]",
                "import row 6: cancelled [引入失败，当投资性质=“直接投资境内合伙企业”才需要录入“投资比例”。]");
    }

    @Test
    void t4NameChangeRecomputesIncomeOnEachRow() throws Exception {
        // The newline ties the ratio set on row 1 to the income set on row 1 on the very next
        // line.
        has(run("t4-cysy-ratio-rows.json"), "set investratio[1] = 0.2\nset qrsrje[1] = 40");
    }

    @Test
    void t5CommissionFees() throws Exception {
        has(run("t5-commission-fee.json"), "set datasource = hand", "set rate = 0.05", "set deductlimit = 5000",
                "tip: “账载金额”须满足条件：账载金额≥不允许扣除金额。", "set ssje = 4500", "set rate = 0.18", "set deductlimit = 3600");
    }

    @Test
    void t6AssetLossEdit() throws Exception {
        has(run("t6-asset-loss-edit.json"), "error: 请先录入“税务组织”。", "filter=[id in [1101]]", "set ljjszjtxe = 30000",
                "set assetorigin = 120000", "set accountorg = null");
    }

    @Test
    void t7AssetLossList() throws Exception {
        // The \n requires the list of 5 rows to come right after the completion message.
        has(run("t7-asset-loss-list.json"), "tip: 请选择要执行的数据。", "\"recordtype\":\"专项申报\",\"assetlosstype\":8202",
                "show form: tccit_asset_loss_syncdata", "\"name\":\"资产损失税前扣除台账生成任务：【1001】在【2024-06】期间\"",
                "\"srcbillno\":\"CL-001,CL-002\"", "message: 固定资产税前扣除台账生成任务“总公司”在“2024-06”期间已完成\nlist tccit_asset_loss_pre_tax: 5 rows",
                "用户“李四”正在同步此数据，请稍后再试。");
    }

    @Test
    void t8AssetLossTask() throws Exception {
        has(run("t8-asset-loss-task.json"), "用户“李四”正在同步此数据", "期间已完成", "\"srcbillno\":\"CL-001,CL-002\"",
                "\"assetorigin\":8000", "尚未找到满足条件的清理单");
    }

    @Test
    void t9AssetLossImport() throws Exception {
        has(run("t9-asset-loss-import.json"), "import row 1: beforeImportData -> true, importData -> [", "\"source\":\"import\"",
                "[请录入“核算组织”。]", "[核算组织与税务组织不匹配，请检查数据。]", "[核算组织与资产编码不匹配，请检查数据。]", "[未匹配到对应的组织。]");
    }

    @Test
    void t10BranchShareWorkbench() throws Exception {
        // The first run covers sync, save, range errors and a computed ten-decimal share rate.
        has(run("t10-branch-share.json"), "success: 完成汇总方案同步。", "saved tccit_branch_share_bill id=100012", "当前分配比例超出数值范围",
                "\"sharerate\":\"0.6833333333\"", "\"billstatus\":\"B\"", "error: 请选择需要计算分配比例的具体汇总方案。", "查看“汇总方案一”汇总方案。");
        // A second scenario, run without rights, must list no bills.
        has(run("t10-branch-share-noright.json"), "list tccit_branch_share_bill: 0 rows []");
    }

    @Test
    void shareRateResidueGoesToTheLargestRate() throws Exception {
        // Three rates of a third at ten decimals leave 0.0000000001 over. This test expects one
        // rate of 0.3333333334 beside 0.3333333333.
        has(run("t10-share-rate-residue.json"), "\"id\":9101,\"billno\":\"9101\"", "\"sharerate\":\"0.3333333334\"", "\"sharerate\":\"0.3333333333\"");
    }

    @Test
    void t11DataCollection() throws Exception {
        has(run("t11-branch-share-collect.json"), "confirm answered: Cancel", "closed: tccit_branch_share_dialog returned true",
                "\"income\":350000,\"salary\":220000,\"asset\":600000");
    }

    @Test
    void branchShareListFiltersAndCollects() throws Exception {
        String out = run("t11-branch-share-collect.json");
        // Only the text before the first " as d1" is searched; if that marker is missing,
        // substring throws.
        has(out.substring(0, out.indexOf(" as d1")), "list tccit_branch_share_bill: 3 rows [9101, 9102, 9103]", "operateKey=datacollect",
                "pkids=[9102,9103]", "entry entryentity: 2 rows", "saved tccit_branch_share_bill id=9103 (changed)",
                "\"datastatus\":\"1\",\"datasource\":\"1\",\"income\":350000,\"salary\":220000,\"asset\":600000");
    }

    @Test
    void t12BranchShareImport() throws Exception {
        // Rows 2 and 3 must fail with their own messages, and adding new data must be refused with
        // a failure.
        has(run("t12-branch-share-import.json"), "row 2 FAIL: 职工薪酬：金额不可为负数。", "row 3 FAIL: 税务组织“ORG01”为总机构，无需引入数据。",
                "请填列每年的1月1日。", "\"datasource\":\"3\",\"income\":1000,\"salary\":300", "failure: 不允许添加新数据，请选择更新已有数据。");
    }

    @Test
    void t12ImportRowWithoutSalaryOrOrg() throws Exception {
        has(run("t12-branch-share-import.json"), "log row 2 FAIL: 税务组织不可为空。", "\"income\":800,\"asset\":400");
    }

    @Test
    void t13OrgGroupRefresh() throws Exception {
        has(run("t13-org-group-refresh.json"), "\"usable\":\"0\"", "saved tccit_branch_share_bill id=100014", "\"sharerate\":\"0\"",
                "存在分摊比例为空的分支机构数据");
    }

    @Test
    void t14LossBookSync() throws Exception {
        // The scenario holds a non-numeric value, and a NumberFormatException for abc is expected
        // in the output.
        has(run("t14-mbks-sync.json"), "\"jydmbje\":-400,\"ljmbzcksje\":600", "\"losstype\":\"jnsd\",\"lossqiyetype\":2301,\"yjjznx\":5,\"lossmoney\":-300",
                "\"losstype\":\"zr\"", "dump tccit_mbyqks_acc (4 rows)", "exception: java.lang.NumberFormatException: For input string: \"abc\"");
    }

    @Test
    void t14ResyncWithSeveralBooksRewritesEachOffset() throws Exception {
        // For each book, jydmbje is lossmoney plus the recovered mbzcksje: -200 + 100 = -100 and
        // -400 + 200 = -200. The two leading spaces match dump lines.
        has(run("t14-mbks-resync.json"), "  {\"id\":13001,\"billno\":\"KS-2020-A\",\"org\":1001,\"billstatus\":\"C\",\"happenyear\":\"2020-01-01\",\"losstype\":\"jnsd\",\"yjjznx\":5,\"lossmoney\":-200,\"ksdqnd\":\"2025-01-01\",\"jydmbje\":-100,\"entryentity\":[{\"mbnd\":\"2024-01-01\",\"mbkslx\":\"mbks\",\"mbzcksje\":100,",
                "  {\"id\":13002,\"billno\":\"KS-2020-B\",\"org\":1001,\"billstatus\":\"C\",\"happenyear\":\"2020-01-01\",\"losstype\":\"zr\",\"yjjznx\":5,\"lossmoney\":-400,\"ksdqnd\":\"2025-01-01\",\"jydmbje\":-200,\"entryentity\":[{\"mbnd\":\"2024-01-01\",\"mbkslx\":\"mbks\",\"mbzcksje\":200,");
    }

    @Test
    void t14FailedSyncRollsBackItsDeletes() throws Exception {
        // After the NullPointerException the table still shows 3 rows, including 13003, so deletes
        // made earlier in the failed sync do not stay.
        has(run("t14-mbks-resync.json"), "exception: java.lang.NullPointerException", "dump tccit_mbyqks_acc (3 rows)", "  {\"id\":13003,");
    }

    @Test
    void t15DevelopJjkcImport() throws Exception {
        // The unlicensed org gives a success line of 0 of 0. A later import saves 1 of 1 after the
        // row-level refusals listed.
        has(run("t15-develop-jjkc-import.json"), "log row 1 FAIL: 组织（1001）未获得应用“tccit”的许可", "import result: success: 0 of 0",
                "项目“直接从事研发活动人员工资薪金”重复", "须满足条件：金额列输入数值≥0。", "为必录项", "“纳税年度”日期格式不正确。",
                "“本年费用化金额”+“本年资本化金额”应等于年度研发费用小计", "\"bndyffyjjkcze\":200000", "success: 1 of 1 bills saved");
    }

    @Test
    void t16OtherDeductionImport() throws Exception {
        has(run("t16-other-deduction-import.json"), "import row 1: beforeImportData -> true", "\"project\":2102", "已存在相同优惠项目",
                "请填写“减免比例”。", "“减免税额”须满足条件：减免税额≥0。", "不允许创建", "“优惠项目”不能为空。");
    }

    @Test
    void t17LossImport() throws Exception {
        // The first and last fragments are amounts; those in between are the ordering and
        // numeric-format refusals.
        has(run("t17-mbyqks-import.json"), "\"jydmbje\":-500", "弥补亏损年度应晚于亏损的发生年度", "弥补年度应早于亏损到期年度",
                "弥补、转出亏损金额应为数值。", "亏损金额应为数值。", "\"jydmbje\":-100");
    }

    @Test
    void t18SalaryImport() throws Exception {
        has(run("t18-salary-import.json"), "\"billno\":\"TCCIT_SALARY_INTEDEDUCT-000001\"", "[“业务名称”字段尚未录入。, “金额”字段尚未录入。]",
                "无需填写税前扣除年度的值", "“组织”数据不存在", "“税务组织”字段尚未录入。", "该数据无需录入工资薪金支付类型。");
    }

    @Test
    void importTypesAndKeyFields() throws Exception {
        // Key-field messages name the fields used, either billno or org with happenyear. A save of
        // id 100002 without (changed) sits beside an update of 100001.
        has(run("import-types.json"), "[A row with the same billno exists.]", "[No stored row matches the key fields billno.]",
                "saved tccit_mbyqks_acc id=100002", "saved tccit_mbyqks_acc id=100001 (changed)", "[A row with the same org,happenyear exists.]");
    }
}
