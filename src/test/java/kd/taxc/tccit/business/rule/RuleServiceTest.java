/*
 * Checks the rule lookups against an in-memory store that each test clears and reseeds: three orgs
 * with org 3 disabled, six profits rules spread over those orgs, and share plan 80, which shares
 * rules 14, 15 and 16 to org 1. The lookup tests compare only the sorted set of returned rule ids,
 * so the order of results and repeated rows are not checked. The last test saves an annual rule,
 * then reads back both the stored rule and the config row written with it.
 */
package kd.taxc.tccit.business.rule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;

/** The rule lookups the drafts rest on: own private rules plus rules shared to the org. */
class RuleServiceTest {

    private static void seed(String entity, String json) {
        MemoryStore.seed(entity, JSON.parseObject(json));
    }

    /**
     * Reduces a result list to a sorted set of ids, so the assertions ignore order and duplicates.
     */
    private static Set<Long> ids(List<DynamicObject> rules) {
        return rules.stream().map(r -> r.getLong("id")).collect(Collectors.toCollection(TreeSet::new));
    }

    @BeforeEach
    void data() {
        // Clearing first keeps rows from an earlier test, including the rule saved by the last
        // test, out of the next test's lookups.
        MemoryStore.clear();
        seed("bos_org", "{id:1,enable:'1'}");
        seed("bos_org", "{id:2,enable:'1'}");
        // Org 3 is disabled, and rule 15 belongs to it, so rule 15 drops out of every result below
        // even though plan 80 shares it.
        seed("bos_org", "{id:3,enable:'0'}");
        // Template for one profits rule row, filled in order with id, owning org, ruletype,
        // rulepurpose, levytype and enable flag.
        String rule = "{id:%d,org:%d,ruletype:'%s',rulepurpose:'%s',levytype:'%s',enable:'%s'}";
        seed("tccit_profits_rule", String.format(rule, 11, 1, "private", "nssb", "czzs", "1"));
        // Rule 12 is disabled; it comes back only when the boolean argument of
        // getSharingAndOrgRules is true.
        seed("tccit_profits_rule", String.format(rule, 12, 1, "private", "nssb", "czzs", "0"));
        seed("tccit_profits_rule", String.format(rule, 13, 1, "private", "sjjt", "czzs", "1"));
        // Rule 14 carries two comma-joined purposes and matches a lookup for either one, as the
        // first test shows for both nssb and sjjt.
        seed("tccit_profits_rule", String.format(rule, 14, 2, "public", "nssb,sjjt", "czzs", "1"));
        seed("tccit_profits_rule", String.format(rule, 15, 3, "public", "nssb", "czzs", "1"));
        // Rule 16 differs from rule 14 only in its levytype, hdzs, so the czzs lookups skip it and
        // the hdzs lookup returns it alone.
        seed("tccit_profits_rule", String.format(rule, 16, 2, "public", "nssb", "hdzs", "1"));
        // Plan 80 shares rules 14, 15 and 16 to org 1, and each entry's type names the kind of
        // rule.
        seed("tccit_sbx_shareplan", "{id:80,orgentity:[{org:1}],ruleentity:[{rule:14,type:'profits'},{rule:15,type:'profits'},{rule:16,type:'profits'}]}");
    }

    @Test
    void ownEnabledRulesAndSharedOnesOfTheSamePurposeAndLevyType() {
        // For purpose nssb and levy czzs the result is own enabled rule 11 plus shared rule 14.
        // Rule 12 is disabled, 13 has another purpose, 15's org is disabled and 16 has another
        // levy type.
        assertEquals(Set.of(11L, 14L), ids(RuleService.getSharingAndOrgRuleList(1L, RuleTypeEnum.PROFITS, "nssb", "czzs")));
        assertEquals(Set.of(13L, 14L), ids(RuleService.getSharingAndOrgRuleList(1L, RuleTypeEnum.PROFITS, "sjjt", "czzs")));
        // With a null plan id and the flag true, disabled own rule 12 joins rule 11 and shared
        // rule 14.
        assertEquals(Set.of(11L, 12L, 14L), ids(RuleService.getSharingAndOrgRules(1L, null, RuleTypeEnum.PROFITS, true, "nssb", "czzs").get(RuleTypeEnum.PROFITS)));
        // Passing plan 80 with the flag false leaves only own rule 11, so the shared rules are not
        // added on this path.
        assertEquals(Set.of(11L), ids(RuleService.getSharingAndOrgRules(1L, 80L, RuleTypeEnum.PROFITS, false, "nssb", "czzs").get(RuleTypeEnum.PROFITS)));
    }

    @Test
    void listOverloadTakesSharedRulesUncheckedButDropsDisabledRulesAndOrgs() {
        // The org-list overload applies no purpose or levy filter, so own rules 11 and 13 and
        // shared rules 14 and 16 all come back. Disabled rule 12 and rule 15 of disabled org 3
        // stay out.
        assertEquals(Set.of(11L, 13L, 14L, 16L), ids(RuleService.getSharingAndOrgRules(Collections.singletonList(1L), RuleTypeEnum.PROFITS)));
    }

    @Test
    void levyTypesOtherThanCzzsLookUpIncomeAndProfitsOnly() {
        // For levy type hdzs the map has income and profits keys but no depreciate key, and its
        // profits list holds rule 16 only.
        Map<RuleTypeEnum, List<DynamicObject>> map = RuleService.getAllSharingAndOrgRuleList(1L, "nssb", "hdzs");
        assertTrue(map.keySet().containsAll(List.of(RuleTypeEnum.INCOME, RuleTypeEnum.PROFITS)));
        assertFalse(map.containsKey(RuleTypeEnum.DEPRECIATE));
        assertEquals(Set.of(16L), ids(map.get(RuleTypeEnum.PROFITS)));
    }

    @Test
    void savingAnAnnualRuleGathersItsExtraGridsAndMirrorsIt() {
        // Seeds the item node that the rule refers to through itemtype and item.
        seed("tpo_yearitems_tree", "{id:7601,number:'8010501'}");
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("tccit_year_rule");
        rule.set("org", 1L);
        rule.set("type", "tssx");
        rule.set("itemtype", "tpo_yearitems_tree");
        rule.set("item", 7601L);
        // Only the third grid gets a row here. After saving, the first entryentity row holds
        // projecttype xswwgcpyjmle and a filtercondition of a single space.
        rule.getDynamicObjectCollection("entryentity3").addNew().set("bizname3", "预计毛利额");
        // saveRule both stores the rule and writes a tccit_all_rule_config row. That row is read
        // back below with a null filter, so it has to be the only one in the cleared store.
        RuleService.saveRule(rule, "1");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "tccit_year_rule");
        assertEquals("xswwgcpyjmle", saved.getDynamicObjectCollection("entryentity").get(0).getString("projecttype"));
        assertEquals(" ", saved.getDynamicObjectCollection("entryentity").get(0).getString("filtercondition"));
        DynamicObject mirror = QueryServiceHelper.queryOne("tccit_all_rule_config", "group,issystem,number", null);
        // The mirror row's group is the TSSX node's group id, which matches the rule's type tssx,
        // and the row is given a non-empty number.
        assertEquals(RuleTypeNodeEnum.TSSX.getGroupId().longValue(), mirror.getLong("group"));
        assertEquals("1", mirror.getString("issystem"));
        assertFalse(mirror.getString("number").isEmpty());
    }
}
