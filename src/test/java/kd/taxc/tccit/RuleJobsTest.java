/*
 * Runs rule-maintenance and provision-check scenarios from the examples directory, each on a new
 * Host, and asserts that the joined output contains given fragments. The fragments cover rule
 * group trees and their errors, prepayment rule queries with per-node counts, depreciation and
 * other rule settings, and item pickers. They also cover saves under permission checks, annual
 * rule templates and provision creation. All tests go through run and has and differ only in
 * scenario file and expected text.
 */
package kd.taxc.tccit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;

/** Jobs R1-R7 (rule maintenance) and P1 (provision check) run from the host runner on examples/. */
class RuleJobsTest {

    /**
     * OrderedField keeps the steps' key order, and lines are joined with "\n" so multi-line
     * fragments test adjacency.
     */
    private static String run(String scenario) throws Exception {
        return String.join("\n", new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)), Feature.OrderedField)).output());
    }

    /**
     * Each fragment must be a substring of the output; the failure message holds the missing
     * fragment and the full output.
     */
    private static void has(String out, String... parts) {
        for (String p : parts) {
            assertTrue(out.contains(p), () -> "missing: " + p + "\n" + out);
        }
    }

    @Test
    void r1RuleGroupTreeList() throws Exception {
        // Tree nodes print as id:name with children in brackets. All the error and tip fragments
        // come from one scenario, so each must occur in a single run.
        has(run("r1-rule-group-list.json"), "tree: 0:全部 [1928968801094093824:利润总额规则, 1928969677351308288:资产加速折旧规则]",
                "error: 规则为禁用状态，请先启用再指定共享方案。", "error: 请先选择规则分组子节点。", "error: 自用规则不能指定共享方案，请重新选择。",
                "params={ruletype=private, orgid=1001, type=profits, groupId=1928968801094093824}",
                "filter=[createorg = 1001, coderuletype = GXYJ]", "（规则名称：成本取数，方案名称：预缴共享方案一）",
                "\"ruleentity\":[{\"rule\":505,\"type\":\"profits\",", "tip: 不支持批量复制，请重新选择数据。",
                "message: 已下载预置规则1条[预置营业收入]，未下载1条[收入取数]。", "error: 当前用户无预置规则的“查看”权限，请联系管理员。",
                "error: 不存在自定义的规则项，请先绑定基础资料。");
    }

    @Test
    void r2PrepaymentRuleQuery() throws Exception {
        // Node counts sit in parentheses. Later fragments expect the root at 5 and at 0 as the
        // scenario goes on, and the grid holds 4 rows at the first focus.
        has(run("r2-yj-rule-query.json"), "tree treeviewap: 0:全部(4) [7100:利润总额(2) [7101:营业收入(1), 7102:营业成本(1)]",
                "focus treeviewap: 0:全部(4)", "entry entity: 4 rows", "0:全部(5) [7100:利润总额(3)",
                "show form: tccit_preferential_item pk=531 status=EDIT", "[0] ruleid=541 rulename=不征税收入调整", "0:全部(0)");
    }

    @Test
    void r2SingleChildChainCountsTheLeafRules() throws Exception {
        // A chain of single children shows the leaf's one rule at every level: the root, 7100 and
        // 7103 each count 1.
        has(run("r2-leaf-chain.json"), "0:全部(1) [7100:利润总额(1) [7103:投资收益(1)", "entry entity: 1 rows");
    }

    @Test
    void r3DepreciationRule() throws Exception {
        // Number JSZJ1020 is excluded both in the list filter and in the tree filter, with useOrg
        // 1001.
        has(run("r3-depreciate-rule.json"), "filter=[number != JSZJ1020, id in [6001, 6002]] treefilter=[number != JSZJ1020] useOrg=1001",
                "entityNumber=fa_card_real_dep", "set normalconditionjson[0] = {\"FilterRow\"", "set normaladvancedconfjson[0] = {\"exrate\":\"month\"}",
                "tip: 请先选择数据源。", "params={entryKey=originentryentity", "set originadvancedconfjson[0] = {\"exrate\":\"none\"}");
    }

    @Test
    void r3FilterSettingWithoutTableShowsTip() throws Exception {
        // The tip and the success line are adjacent, so the operation still reports success right
        // after the tip.
        has(run("r3-depreciate-rule.json"), "tip: 请先选择数据源。\noperation normalsetting -> success");
    }

    @Test
    void r4FbsxItemPicker() throws Exception {
        has(run("r4-fbsx-item-picker.json"), "error: 请先选择“创建组织”。", "f7 item cancelled", "filter=[template = qysdsyj, isleaf = 1] treefilter=[template = qysdsyj]",
                "list tpo_yearitems_tree: 2 rows [7501(FBSX01), 7502(FBSX02)]", "fuzzy search item '销售': []", "\"group\":2270474286139454464");
    }

    @Test
    void r5OtherRule() throws Exception {
        has(run("r5-other-rule.json"), "f7 item cancelled", "combo datatype items [zjqs=直接取数, jsflqs=价税分离取数, cysldsqs=乘以税率得税取数]",
                "params={type=nstz, caption=项目选择, orgid=1001, template=qysdsyj}", "set datatype[1] = zjqs");
    }

    @Test
    void r6RuleSaveEnableDisable() throws Exception {
        // A new rule is saved under id 100003 with issystem "0" and rule 502 is saved as changed.
        // There are two permission refusals: one in an operation's error list, one as a plain
        // error.
        has(run("r6-rule-save-perm.json"), "saved tccit_all_rule_config id=100003", "\"group\":1928968801094093824,\"issystem\":\"0\"",
                "saved tccit_all_rule_config id=502 (changed)", "errors=[无“预缴申报项规则配置”的“禁用”权限，请联系管理员。]",
                "error: 无“年报申报项规则配置”的“修改”权限，请联系管理员。",
                "\"item\":15001,\"itemtype\":\"tpo_standingbook_tree\",\"group\":1928972325081205760");
    }

    @Test
    void r6BatchSaveMirrorsEveryRule() throws Exception {
        // Batch save is expected to store rule 503 with its number YJ-0003.
        has(run("r6-rule-batch-save.json"), "saved tccit_all_rule_config id=503 {\"id\":503,\"number\":\"YJ-0003\"");
    }

    @Test
    void r7AnnualRuleTemplate() throws Exception {
        has(run("r7-year-rule-template.json"), "list tpo_yearitems_tree: 2 rows [7601(8010501), 7602(3010601)]", "list tpo_discount_tree: 1 rows [7701(JMSE00101)]",
                "set item = 7701(JMSE00101)", "filter=[id in [6011, 6013]] useOrg=1001",
                "set amountfield1[0] = 6211(收入金额)", "ruleCode=RULE-CIT-HJ-TSSX-FDCTDYWNSTZ", "set vatrate1[0] = 0.09", "set vatrate1[0] = 0",
                "set amountfield[0] = 6213(金额)", "filter=[tableid = 6014, fieldname in [zzje, ssje, nonallowedamount]]",
                "list tpo_datasource_field: 1 rows [6214(账载金额)]", "filterName=type", "set datatype3[0] = zjqs", "saved tpo_rule id=100005", "\"ruletype\":\"private\",\"name\":\"预置销售未完工产品\"");
    }

    @Test
    void p1ProvisionCheck() throws Exception {
        // The same org error is listed twice for pk 703 in the failed run, and a later
        // createprovision on pk 703 succeeds.
        has(run("p1-provision-check.json"), "failed pks=[703] errors=[税务组织“二分公司”计提时，“核算组织”不能为空。, 税务组织“二分公司”计提时，“核算组织”不能为空。]",
                "operation createprovision on tccit_sjjt_list -> success pks=[703]");
    }
}
