/*
 * Runs the Y15 scenario once for the whole class and collects, from the host's output, the rows it
 * dumps for each sheet entity. The output is read in blocks: a line starting with dump names an
 * entity, and each indented JSON line after it is one row. Most tests look up a single row by
 * itemtype and compare one field as a decimal, while some search the joined output for exact log
 * fragments. One test reruns the sheets through a year-run scenario and requires the same rows for
 * every sheet, ignoring ids, row order and decimal scale.
 */
package kd.taxc.tccit.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.DraftPropertiesEnum;

/** Job Y15 on examples/y15-sheets.json: the 38 sheets of the year run, grouped by shared base, and their readers. */
class MissingSheetsTest {
    /**
     * Rows for each sheet entity from the shared run; run fills the map once, and after that the
     * tests only read it.
     */
    private static final Map<String, List<JSONObject>> DUMPS = new HashMap<>();
    /**
     * The shared run's whole output joined with newlines, which the contains checks search.
     */
    private static String out;

    @BeforeAll
    static void run() throws Exception {
        out = String.join("\n", dumps("y15-sheets.json", DUMPS));
    }

    private static List<String> dumps(String scenario, Map<String, List<JSONObject>> dumps) throws Exception {
        List<String> lines = new Host().run(JSON.parseObject(Files.readString(Paths.get("examples", scenario)),
                Feature.OrderedField)).output();
        // Starts as null, so any row lines before the first dump line are skipped.
        List<JSONObject> rows = null;
        for (String line : lines) {
            // The entity is the second space-separated word of the line, and a later dump of the
            // same entity replaces the earlier row list.
            if (line.startsWith("dump ")) {
                rows = new ArrayList<>();
                dumps.put(line.split(" ")[1], rows);
            } else if (rows != null && line.startsWith("  {")) {
                rows.add(JSON.parseObject(line.trim()));
            }
        }
        return lines;
    }

    /** The year run (CalcSummery.notifyObservers, graph order) gives every sheet the same rows as the calls in order. */
    @Test
    void yearRunGivesTheSameSheets() throws Exception {
        // A separate map keeps the year run's dumps apart from the shared ones.
        Map<String, List<JSONObject>> year = new HashMap<>();
        dumps("y15-year-run.json", year);
        for (Map.Entry<String, List<JSONObject>> e : DUMPS.entrySet()) {
            // Every sheet of the shared run has to appear in the year run with equal normalised
            // rows; a sheet that only the year run dumps is not checked.
            assertEquals(rows(e.getValue()), rows(year.get(e.getKey())), e.getKey());
            // Each sheet needs at least one row, so two empty dumps can't pass as equal.
            assertTrue(!e.getValue().isEmpty(), e.getKey());
        }
    }

    private static List<String> rows(List<JSONObject> rows) {
        return rows.stream().map(r -> {
            // Copying into a TreeMap sorts the keys, so rows with fields in different orders
            // serialise to the same text.
            JSONObject c = new JSONObject(new java.util.TreeMap<>(r));
            // Ids differ between the two runs, so they are left out of the comparison.
            c.remove("id");
            // Decimal strings lose their trailing zeros, so 1.50 matches 1.5; strings without a
            // point and non-string values stay as they are.
            c.replaceAll((k, v) -> v instanceof String && ((String) v).matches("-?\\d+\\.\\d+") ? new BigDecimal((String) v).stripTrailingZeros() : v);
            return c.toJSONString();
        }).sorted().collect(Collectors.toList());
    }

    /** Sheet entity, row (itemtype), field, expected value. */
    private static void is(String entity, String itemtype, String field, String expected) {
        // Exactly one row must carry the itemtype. The field is then compared with compareTo, so
        // scale does not matter, and a missing field fails inside compareTo.
        List<JSONObject> rows = DUMPS.get(entity).stream().filter(r -> itemtype.equals(r.getString("itemtype"))).collect(Collectors.toList());
        assertEquals(1, rows.size(), entity + " row " + itemtype);
        assertEquals(0, new BigDecimal(expected).compareTo(rows.get(0).getBigDecimal(field)), entity + " " + itemtype + "." + field);
    }

    @Test
    void fixedRowSheets() {
        // The money field holds a ratio, 0.15, in row 002_02 and an amount in row 005.
        is("tccit_advert_script", "002_02", "money", "0.15");
        is("tccit_advert_script", "005", "money", "100000");
        is("tccit_ywzdf_tz_summary", "004", "amount", "50000");
        is("tccit_salary_summary", "1", "nstzje", "50000");
        is("tccit_qt_salary_summary", "1", "nstzje", "10000");
        is("tccit_deduct_summary", "gonghui", "nstzje", "11000");
        is("tccit_deduct_summary", "zhigong", "ssje", "133000");
        is("tccit_b105014_3_summary", "nstzje", "amount", "24000");
        is("tccit_edufull_summary", "nstzje", "amount", "2000");
        is("tccit_interest_summary", "004", "amount", "20000");
        is("tccit_insurance_summary", "005", "amount", "14000");
        is("tccit_dksszbj_sum", "nstzje", "amount", "20000");
        is("tccit_dg_b105021_sum", "11", "money", "88000");
        is("tccit_dg_b105021_sum", "12", "money", "118000");
        is("tccit_profit_fees_summary", "26", "managecost", "580000");
        is("tccit_right_income_sum", "14", "nstzje", "10000");
        is("tccit_invest_profit_sum", "1", "nstzje", "20000");
        is("tccit_asset_dispose_sum", "1", "nstzje", "80000");
        is("tccit_tzzccscbtz_summary", "1", "nstzje", "-60000");
        is("tccit_dg_b105038_sum", "4", "ssyhje", "150000");
        is("tccit_dg_a301010201_sum", "12", "peopleamount", "0.15");
        is("tccit_dg_a301010200_sum", "29", "amount", "323500");
        is("tccit_calc_summary_detail", "7b", "curyearamount", "540000");
        is("tccit_calc_summary_detail", "4c(6)", "curyearamount", "-40000");
    }

    @Test
    void ruleRowSheets() {
        // Rule rows use item numbers as itemtype and total rows use count; qyczjdyns sums into
        // nstzhjje rather than nstzje.
        is("tccit_gyjzbdsy_summary", "60106", "nstzje", "-40000");
        is("tccit_sale_zkzrth_summary", "60108", "nstzje", "10000");
        is("tccit_hhqyhhr_summary", "80106", "nstzje", "20000");
        is("tccit_qyczjdyns_summary", "count", "nstzhjje", "30000");
        is("tccit_deduct_other_sum", "count", "nstzje", "10000");
        is("tccit_zctz_expense_sum", "7010602", "nstzje", "15000");
        is("tccit_zc_other_sum", "count", "nstzje", "30000");
        // report dynamic rows read the working copy (datastatus 0) and add no total row
        assertTrue(out.contains("DeductOtherTZFormPlugin.calcSummaryResult -> [{\"itemno\":\"1\",\"itemtype\":\"30110\""), out);
        // The result ends with a row whose zzje and nstzje are 13000 and whose ssje is 0.
        assertTrue(out.contains("\"zzje\":13000,\"ssje\":0,\"nstzje\":13000}]"), out);
    }

    @Test
    void taxableIncomeChain() {
        is("tccit_dg_a100000_4_sum", "1", "lmhjnsd", "4435000");
        is("tccit_mbyqndks_sum", "2", "amount", "400000");
        is("tccit_dg_a100000_7_sum", "0", "zzqcurrent", "3235000");
        // The row with itemtype 0 also has to be the first row dumped for this sheet.
        assertEquals("0", DUMPS.get("tccit_dg_a100000_7_sum").get(0).getString("itemtype"));
        is("tccit_setz_jmyhhz_summary", "4", "amountorratio", "323500");
        is("tccit_setz_jmyhhz_summary", "6", "amountorratio", "6000");
        // Row 4.2 sits under parent 1 with its own key 3, is flagged canuse true and holds the
        // same 323500 as row 4. The fragment also fixes the order in which its keys are printed.
        assertTrue(out.contains("\"itemtype\":\"4.2\",\"orgid\":100,\"skssqq\":\"2024-01-01\",\"skssqz\":\"2024-12-31\",\"amountorratio\":323500,\"mypkid\":3,\"myparentid\":1,\"canuse\":\"true\""), out);
        is("tccit_yh_taxcredit_sum", "hj", "taxamount", "500000");
        // Only the 2024 credit rows count, and they are then picked by position, so their dump
        // order matters: the sixth row's ynamount is 409250 and the fourth row's bnsjdmdgndse is
        // 20000.
        List<JSONObject> year = DUMPS.get("tccit_yh_taxcredit_data").stream().filter(r -> "2024-01-01".equals(r.getString("skssqq"))).collect(Collectors.toList());
        assertEquals(0, new BigDecimal("409250").compareTo(year.get(5).getBigDecimal("ynamount")));
        assertEquals(0, new BigDecimal("20000").compareTo(year.get(3).getBigDecimal("bnsjdmdgndse")));
    }

    @Test
    void ledgerSheets() {
        // Ledger sheets key their rows by a name or code instead of a row number.
        is("tccit_dg_b105037_sum", "直接投资居民企业", "mssrje", "240000");
        is("tccit_dg_b105037_sum", "直接投资居民企业", "tzssyhje", "240000");
        is("tccit_dg_b105037_sum", "直接投资居民企业", "taxpayerid", "100");
        is("tccit_dg_b105036_sum", "CZ001", "tzhdmsyhje", "300000");
        is("tccit_dev_jjkc_summary", "bndyffyjjkcze", "amount", "400000");
        is("tccit_dev_jjkc_summary", "kxssl", "amount", "1");
    }

    @Test
    void rowSourceSummaries() {
        is("tccit_dg_deduct_adjust", "31", "amount", "396000");
        is("tccit_hzdg_tssxtz_sum", "10", "amount", "70000");
        is("tccit_hzdg_qttz_sum", "3", "amount", "5000");
        // The printed form line shows row 31 with two decimals, as 396000.00.
        assertTrue(out.contains("[10] itemno=31 itemtype=31 amount=396000.00"), out);
    }

    @Test
    void readersGetFigures() {
        is("tccit_dg_income_adjust", "11", "amount", "20000");
        is("tccit_dg_asset_adjust", "5", "amount", "30000");
        is("tccit_hzdg_msjj_sum", "1", "amount", "240000");
        is("tccit_hzdg_msjj_sum", "5", "amount", "1090000");
        is("tccit_domestic_adjust", "9", "amount", "4531000");
        is("tccit_dg_a100000_1_sum", "001_04", "amount", "580000");
        is("tccit_setz_sejs_sum", "6", "amount", "409250");
        is("tccit_seft_hznsqy_summary", "1", "amount", "409250");
        // The reduction summary is checked without an itemtype, so its first dumped row is read
        // directly.
        assertEquals(0, new BigDecimal("808750").compareTo(DUMPS.get("tccit_jmyhhz_summary").get(0).getBigDecimal("jmse")));
    }

    @Test
    void formsAndDraftProperties() {
        // Form lines print each shown row as an index in brackets followed by its fields, here
        // index 4 with itemno 5.
        assertTrue(out.contains("[4] itemno=5 itemtype=002_02 money=0.15"), out);
        // The draft-properties line for the advert sheet names its detail entry entity, the money
        // column and a null ruleid.
        assertTrue(out.contains("entryname=tccit_advert_script_det, entrytype=money, columnType=money, ruleid=null, itemnumber=001"), out);
        // no exception but the adjustment dialog's own
        String last = "";
        for (String line : out.split("\n")) {
            assertTrue(!line.startsWith("exception") || last.startsWith("show form: tccit_detail_tz_dialog"), line);
            last = line.startsWith("open ") || line.startsWith("call ") || line.startsWith("show form: ") ? line : last;
        }
        // Lists the ewblxh row keys of the advert sheet's draft properties, which have to include
        // both rows checked above.
        List<String> rows = DraftPropertiesEnum.getDraftPropertiesEnum("tccit_advert_script").getDraftProperties().stream()
                .map(DraftProperties::getEwblxh).collect(Collectors.toList());
        assertTrue(rows.contains("002_02") && rows.contains("005"), rows::toString);
        assertTrue(DraftPropertiesEnum.getDraftPropertiesEnum("tccit_dg_deduct_adjust").getDraftProperties().stream()
                .anyMatch(p -> "31".equals(p.getEwblxh())));
        // The plugin's static itemTypes list holds exactly 13 entries.
        assertEquals(13, DkynssdeTZFormPlugin.itemTypes.size());
    }
}
