/*
 * Runs each upgrade job through the host runner on its examples/upgrade-<name>.json scenario. It
 * then checks the rows left in SQL tables or in the in-memory store, and the runner's log lines
 * where a job reports. Expected values are listed in fid or store order, so each list also pins
 * which rows a job touches and which it leaves alone. col keeps database types, so decimals are
 * compared with compareTo or normalised first, while field reads entity fields as strings.
 */
package kd.taxc.tccit.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/** Each upgrade job run as the host runner runs it, on its example scenario. */
class UpgradeServicesTest {
    /**
     * OrderedField keeps the scenario's keys in file order, so the runner gets its entries as they
     * are written.
     */
    private static Host run(String example) throws Exception {
        String text = Files.readString(Paths.get("examples", "upgrade-" + example + ".json"));
        return new Host().run(JSON.parseObject(text, Feature.OrderedField));
    }

    /** Column of the rows of a query, in row order. */
    private static List<Object> col(String sql, String column) {
        // Values keep their database type, so callers cast to BigDecimal or compare against Long
        // where needed.
        return DBUtils.query(sql).stream().map(r -> r.get(column)).collect(Collectors.toList());
    }

    /**
     * Reads one field, as a string, from every stored row of the entity, in store order.
     */
    private static List<String> field(String entity, String f) {
        return MemoryStore.copyOfRows(entity).stream().map(r -> r.getString(f)).collect(Collectors.toList());
    }

    @Test
    void a000000RatiosBecomeFractions() throws Exception {
        run("a000000");
        // Only rows that have a ratio are read; all four come out as fractions, including one
        // above one (1.5) and a negative one.
        assertEquals(List.of("0.25", "0.4", "1.5", "-0.1"), col("select ftzbl from t_tccit_qysds_a000000_gd where ftzbl is not null order by fid", "FTZBL"));
    }

    @Test
    void draftSmallFlags() throws Exception {
        run("draft-small");
        // Every bill gets a flag, listed in fid order; the sjjt variant below covers bills that
        // have no main draft.
        assertEquals(List.of("3", "1", "2", "1", "1"), col("select fisxxwlqy from t_tccit_seasonal_dg_bill order by fid", "fisxxwlqy"));
    }

    @Test
    void draftSmallFlagsSjjtBillsWithoutMainDrafts() throws Exception {
        run("draft-small-sjjt");
        assertEquals(List.of("1", "2"), col("select fisxxwlqy from t_tccit_seasonal_dg_bill order by fid", "fisxxwlqy"));
    }

    @Test
    void interteDeductMovesAmounts() throws Exception {
        Host h = run("interte-deduct");
        // The first output line ends with the job's log message, and that whole line serves as the
        // failure text.
        assertTrue(h.output().get(0).endsWith("log=跨期扣除项目台账数据迁移成功。"), h.output().get(0));
        // Three source rows are marked 1, and three salary deduction rows are written with account
        // type, amount and date.
        assertEquals(List.of("1", "1", "1"), field("tccit_interte_deduct", "migration"));
        assertEquals(List.of("zmjt", "zmjt", "sjzf"), field("tccit_salary_intededuct", "accounttype"));
        assertEquals(List.of("1000", "500", "300"), field("tccit_salary_intededuct", "money"));
        // Only the third row's pre-tax deduction date is checked.
        assertEquals("2024-01-01", field("tccit_salary_intededuct", "pretaxdeductdate").get(2));
    }

    @Test
    void jtBqyjtsdseCopiesItemSums() throws Exception {
        run("jt-bqyjtsdse");
        List<Object> v = col("select fbqyjtsdse from t_tccit_seasonal_dg_bill order by fid", "FBQYJTSDSE");
        // compareTo ignores scale, so 1200.50 matches however many decimals the column keeps; the
        // third bill gets zero.
        assertEquals(0, new BigDecimal("1200.50").compareTo((BigDecimal) v.get(0)));
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) v.get(1)));
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) v.get(2)));
    }

    @Test
    void otherHighTechFillsLevelIds() throws Exception {
        run("other-high-tech");
        // The first two level rows get ids 92 and 93, and the remaining rows get 0.
        assertEquals(List.of("92", "93", "0", "0"), field("tccit_a301010201_level", "leveldescid"));
    }

    @Test
    void reportSmallUpdatesBothMainTables() throws Exception {
        run("report-small");
        // Both main tables have to end up identical, row for row.
        for (String t : new String[]{"t_tctb_declare_main", "t_tpo_declare_main_tsc"}) {
            assertEquals(List.of("1", "0", " ", "1", "0", " "), col("select fisxxwlqy from " + t + " order by fid", "FISXXWLQY"));
            // Scale is stripped before comparing, so a stored 321.50 matches 321.5.
            List<String> amounts = col("select fybtsdse from " + t + " order by fid", "FYBTSDSE").stream()
                    .map(a -> ((BigDecimal) a).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
            assertEquals(List.of("5000", "0", "0", "321.5", "10", "888"), amounts);
        }
    }

    @Test
    void reportSmallUpdatesHdhsAndFzjgWithoutA000000() throws Exception {
        run("report-small-hdhs");
        // Even without A000000 data, the hdhs scenario still sets amounts on both rows.
        List<String> amounts = col("select fybtsdse from t_tctb_declare_main order by fid", "FYBTSDSE").stream()
                .map(a -> ((BigDecimal) a).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
        assertEquals(List.of("321.5", "888"), amounts);
    }

    @Test
    void salaryAccountSplitsRows() throws Exception {
        Host h = run("salary-account");
        assertTrue(h.output().get(0).endsWith("log=工资薪金台账数据迁移成功。"));
        // The split rows carry pay types 1, 2, 1, 3 and an empty one, each with its own amount.
        assertEquals(List.of("1", "2", "1", "3", ""), field("tccit_salary_intededuct", "salarypaytype"));
        assertEquals(List.of("10000", "2000", "5000", "800", "300"), field("tccit_salary_intededuct", "money"));
    }

    @Test
    void taxinfoRemapsCodes() throws Exception {
        run("taxinfo-inc");
        // Six rows after the remap, in fid order; two of them end with the same code, 5.
        assertEquals(List.of("1", "2", "4", "5", "5", "2"), col("select fapitudetype from t_tccit_apitudeinfo order by fid", "FAPITUDETYPE"));
        // The two keys below differ in case, so this lookup relies on the row map matching column
        // names regardless of case; fcompanytype comes back as a long.
        Map<String, Object> row = DBUtils.query("select fcompanytype, fprofittype from t_tccit_apitudeinfo_s where fid = 62").get(0);
        assertEquals(1073030898875677698L, row.get("fcompanytype"));
        assertEquals("二免三减半", row.get("FPROFITTYPE"));
    }

    @Test
    void ruleConfigSynCopiesOnce() throws Exception {
        Host h = run("rule-config-syn");
        // Each config id appears exactly once, and id 8 is absent.
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 9L), col("select fid from t_tccit_all_rule_config order by fid", "FID"));
        assertEquals("小微企业优惠", DBUtils.query("select fname from t_tccit_all_rule_config where fid = 3").get(0).get("FNAME"));
        // The last output line ends with the plan-updated message.
        assertTrue(h.output().get(h.output().size() - 1).endsWith("plan is updated"));
    }

    @Test
    void sharePlanSynNumbersPlans() throws Exception {
        run("share-plan-syn");
        // Plan numbers take the form CIT-OLD-<kind>-<six-digit sequence>, and the sequence follows
        // fid order.
        assertEquals(List.of("CIT-OLD-GXYJ-000001", "CIT-OLD-GXNB-000002", "CIT-OLD-GXTZ-000003"),
                col("select fnumber from t_tccit_sbx_shareplan order by fid", "FNUMBER"));
        // The shared rule entries keep their type strings, listed in entry order.
        assertEquals(List.of("income", "period", "ajust", "dsale"), col("select ftype from t_tccit_shareplan_rule order by fentryid", "FTYPE"));
    }

    @Test
    void shareRatePercentsBecomeFractions() throws Exception {
        run("share-rate");
        // The first two rates become fractions written with ten decimals, 0.4 keeps its text, and
        // the entry 0% keeps its percent sign.
        assertEquals(List.of("0.1250000000", "0.3000000000", "0.4", "0%"), field("tccit_branch_share_bill", "sharerate"));
    }

    @Test
    void zeroRatingSplitsEntriesOnce() throws Exception {
        run("zero-rating");
        List<DynamicObject> rows = MemoryStore.copyOfRows("tccit_zero_rating_sum_ent");
        // Entries are split into one row per year, with itemno starting again at 1; the second
        // row's zero-rating amount is 50.
        assertEquals(List.of("1", "2", "1"), field("tccit_zero_rating_sum_ent", "itemno"));
        assertEquals(List.of("2022", "2023", "2024"), field("tccit_zero_rating_sum_ent", "year"));
        assertEquals("50", rows.get(1).getString("zeroratingamount"));
    }
}
