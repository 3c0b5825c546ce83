/*
 * Checks YearAccEngine in two ways: the mapping from a year item number and rule type to the
 * detail entity it fills, and a full runEngine over data seeded through Host. The run test seeds
 * orgs, an item, a source table and field, three rules and three balance rows. It then runs the
 * engine on a model whose orglist custom value names the orgs to fetch for, and flattens
 * getSaveDetails to inspect the fetched rows.
 */
package kd.taxc.tccit.business.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Which detail entity a year rule fills, and the rows fetched for it from seeded source data. */
class YearAccEngineTest {
    @Test
    void ruleItemsMapToTheDetailsTheSheetsRead() {
        YearAccEngine e = new YearAccEngine();
        // getEntityName keys on the item number together with the rule type, and the asserts below
        // show different number prefixes mapping to different detail entities.
        assertEquals("tccit_assets_detail", e.getEntityName("70104", "zcajust"));
        assertEquals("tccit_assets_loss_detail", e.getEntityName("701030201", "zcajust"));
        assertEquals("tccit_zczjtx_detail", e.getEntityName("701020301", "zcajust"));
        assertEquals("tccit_profit_cost_detail", e.getEntityName("1020203", "period"));
        assertEquals("tccit_dg_a103000_det", e.getEntityName("1050404", "income"));
        assertEquals("tccit_thinkofsell_detail", e.getEntityName("60301", "dsale"));
        // An item and type pair the engine does not know maps to null instead of throwing.
        assertNull(e.getEntityName("99999", "other"));
        assertTrue(YearAccEngine.getByRules().contains("tccit_other_other_det"));
        // The default entry type is what a fetched row of this entity gets when its rule entry
        // names no project type.
        assertEquals("general-income", YearAccEngine.getDefaultEntryType("tccit_profit_income_det"));
    }

    @Test
    void runFetchesEachOrgsEnabledRulesForThePeriod() {
        // Seeded so that only two balance rows qualify. Rule 42 is disabled. Row 52 is dated 2023,
        // outside the period. Rule 43 belongs to org 12 and carries projecttype xx. Rows 51 and 53
        // remain.
        new Host().run(JSON.parseObject("{\"data\": {"
                + "\"bos_org\": [{\"id\": 11, \"enable\": \"1\"}, {\"id\": 12, \"enable\": \"1\"}],"
                + "\"tpo_yearitems_tree\": [{\"id\": 21, \"number\": \"1010101\"}],"
                + "\"tpo_datasource_table\": [{\"id\": 31, \"name\": \"tdm_balance_new\"}],"
                + "\"tpo_datasource_field\": [{\"id\": 32, \"fieldname\": \"creditlocalcurrency\"}],"
                + "\"tccit_year_rule\": ["
                + " {\"id\": 41, \"org\": 11, \"ruletype\": \"private\", \"type\": \"income\", \"enable\": \"1\", \"itemtype\": \"tpo_yearitems_tree\", \"item\": 21,"
                + "  \"entryentity\": [{\"table\": 31, \"amountfield\": 32, \"filtercondition\": \"account like '6001%'\", \"datadirection\": \"-1\"}]},"
                + " {\"id\": 42, \"org\": 11, \"ruletype\": \"private\", \"type\": \"income\", \"enable\": \"0\", \"itemtype\": \"tpo_yearitems_tree\", \"item\": 21,"
                + "  \"entryentity\": [{\"table\": 31, \"amountfield\": 32}]},"
                + " {\"id\": 43, \"org\": 12, \"ruletype\": \"private\", \"type\": \"income\", \"enable\": \"1\", \"itemtype\": \"tpo_yearitems_tree\", \"item\": 21,"
                + "  \"entryentity\": [{\"table\": 31, \"amountfield\": 32, \"filtercondition\": \"account like '6001%'\", \"projecttype\": \"xx\"}]}],"
                + "\"tdm_balance_new\": [{\"id\": 51, \"org\": 11, \"bizdate\": \"2024-03-31\", \"account\": \"6001\", \"creditlocalcurrency\": 100},"
                + " {\"id\": 52, \"org\": 11, \"bizdate\": \"2023-12-31\", \"account\": \"6001\", \"creditlocalcurrency\": 7},"
                + " {\"id\": 53, \"org\": 12, \"bizdate\": \"2024-12-31\", \"account\": \"6001\", \"creditlocalcurrency\": 30}]}}", Feature.OrderedField));
        EngineModel model = new EngineModel("11", "2024-01-01", "2024-12-31");
        // Without org 12 in orglist, rule 43 and row 53 would not be fetched.
        model.addCustom("orglist", List.of("11", "12"));
        YearAccEngine engine = new YearAccEngine();
        engine.runEngine(model);
        List<DynamicObject> rows = engine.getSaveDetails().stream().flatMap(List::stream).collect(Collectors.toList());
        assertEquals(2, rows.size());
        // Traced: rule 41 has datadirection -1, so credit 100 becomes -100, and with no
        // projecttype it takes general-income. Rule 43 has no direction, so 30 stays positive and
        // its projecttype xx becomes the entry type. stripTrailingZeros keeps the text independent
        // of scale.
        assertEquals(List.of("11/41/-100/general-income", "12/43/30/xx"), rows.stream().map(r -> r.getLong("taxorg") + "/"
                + r.getLong("ruleid") + "/" + r.getBigDecimal("amount").stripTrailingZeros().toPlainString() + "/" + r.getString("entrytype"))
                .collect(Collectors.toList()));
        // Every fetched row carries datastatus "1" and org 11, the model's org, including the row
        // whose taxorg is 12.
        assertTrue(rows.stream().allMatch(r -> "1".equals(r.getString("datastatus")) && r.getLong("org") == 11L));
    }
}
