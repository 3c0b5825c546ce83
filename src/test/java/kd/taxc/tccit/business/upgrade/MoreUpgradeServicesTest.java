/*
 * Runs upgrade jobs through the host runner, each on a JSON scenario read from
 * examples/upgrade-<name>.json. Each test then checks what the job left behind: the runner's
 * output lines, rows in the in-memory store, or results of SQL queries. Every test drives a whole
 * job in one call. The expected lists are in row order, so they also fix the order in which the
 * job writes rows or the query sorts them.
 */
package kd.taxc.tccit.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/** The upgrade jobs U2, U10, U11, U15 and U16 run as the host runner runs them, on their example scenarios. */
class MoreUpgradeServicesTest {
    /**
     * OrderedField keeps the scenario's keys in file order, so the runner receives its entries in
     * the order they are written.
     */
    private static Host run(String example) throws Exception {
        String text = Files.readString(Paths.get("examples", "upgrade-" + example + ".json"));
        return new Host().run(JSON.parseObject(text, Feature.OrderedField));
    }

    /**
     * String.valueOf turns every cell into text, so a null cell compares as the text null.
     */
    private static List<String> col(String sql, String column) {
        return DBUtils.query(sql).stream().map(r -> String.valueOf(r.get(column))).collect(Collectors.toList());
    }

    @Test
    void appParamsSavedForCitTaxpayers() throws Exception {
        Host h = run("app-params");
        // The first output line reports how many orgs remain after a retainAll, and that same line
        // is the failure message.
        assertTrue(h.output().get(0).contains("retainAll org count:2"), h.output().get(0));
        // Keeps only the yjprofitslogic params and renders each as org=value, in store order.
        List<String> saved = MemoryStore.copyOfRows("sys_app_param").stream().filter(r -> "yjprofitslogic".equals(r.getString("paramkey")))
                .map(r -> r.getLong("org") + "=" + r.getString("value")).collect(Collectors.toList());
        assertEquals(List.of("100=bqfse", "600=bqfse"), saved);
    }

    @Test
    void nbDraftPermItemsCopiedOnce() throws Exception {
        Host h = run("nb-draft-perm");
        List<String> dg = MemoryStore.copyOfRows("perm_grant").stream().filter(r -> "tccit_mainpage_dg".equals(r.getString("entity")))
                .map(r -> r.getLong("user") + ":" + r.getString("permitem")).collect(Collectors.toList());
        // The list fixes which user holds which perm item on the draft entity and the order of
        // those grants. A repeated copy would add entries and fail the check.
        assertEquals(List.of("1003:4BBD97MVOVO1", "1001:47150e89000000ac", "1001:47156aff000000ac", "1001:4715a0df000000ac", "1002:42WXUJ9QSSY5"), dg);
        // The last output line carries the job's overall success flag.
        assertTrue(h.output().get(h.output().size() - 1).contains("success=true"));
    }

    @Test
    void nsrxxBusinessTypeCopiedAndReported() throws Exception {
        Host h = run("nsrxx-business-type");
        assertTrue(h.output().get(0).contains("success=true"), h.output().get(0));
        // Rows are read in fid order: the value o'k keeps its quote, and three rows hold a single
        // space.
        assertEquals(List.of("1", " ", "o'k", " ", " "), col("select fbusinesstype from t_tctb_declare_main order by fid", "FBUSINESSTYPE"));
    }

    @Test
    void yearDraftSummaryFlattenedAfterAsyncWork() throws Exception {
        // The checks follow the run directly, so run is expected to return only after the job's
        // asynchronous part has finished.
        run("year-draft-summary");
        assertEquals(List.of("9001", "9001", "9001", " ", "9002", "8888", " "), col("select fsbbid from t_tccit_insurance_summary order by fid", "FSBBID"));
        // Trailing zeros are cut from the decimal text, so the check does not depend on the
        // column's scale.
        assertEquals("0.12", DBUtils.query("select famount from t_tccit_insurance_summary where fid = 2").get(0).get("FAMOUNT").toString().replaceAll("0+$", ""));
        // After the run, the deduct-other summary holds exactly ids 11, 12 and 14.
        assertEquals(List.of("11", "12", "14"), col("select fid from t_tccit_deduct_other_sum order by fid", "FID"));
        assertEquals(List.of("1", "1", "1", " "), col("select fdataversion from t_tctb_draft_main order by fid", "FDATAVERSION"));
    }

    @Test
    void yearReportRuleFiltersRenamed() throws Exception {
        run("year-report-rule");
        // After the job, rule 501's first filtercondition reads as the expected sentence and its
        // second entry's conditionjson is empty.
        DynamicObject rule = MemoryStore.copyOfRows("tccit_year_rule").stream().filter(r -> r.getLong("id") == 501L).findFirst().get();
        assertEquals("税务资产类别 等于 房屋建筑物 并且 资产类型 等于 1", rule.getDynamicObjectCollection("entryentity").get(0).getString("filtercondition"));
        assertEquals("", rule.getDynamicObjectCollection("entryentity").get(1).getString("conditionjson"));
        DynamicObject deep = MemoryStore.copyOfRows("tccit_year_rule").stream().filter(r -> r.getLong("id") == 503L).findFirst().get();
        // Rule 503's first entry still reads 旧条件3 after the run.
        assertEquals("旧条件3", deep.getDynamicObjectCollection("entryentity").get(0).getString("filtercondition"));
    }
}
