/*
 * Drives the seasonal run (S10) through Host on two example files and checks profit summary row
 * counts and recoup-deficit amounts in MemoryStore. It then calls
 * RecoupDeficitEngine.getEachItemAmount directly on a hand-built DraftEngineContext. That
 * context's summary map is filled under engine-keyed names, the way the engines of a run leave
 * their results. This lets each item figure be traced by hand without a run.
 */
package kd.taxc.tccit.business.engine.refactoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** The seasonal engine run (S10) as the runner drives it, and the recoup-deficit figures. */
class SeasonalEngineRunTest {
    /**
     * Reads examples/s10-seasonal-<example>.json and returns the Host itself, so a test can read
     * both its output and the store it filled.
     */
    private static Host run(String example) throws Exception {
        String text = Files.readString(Paths.get("examples", "s10-seasonal-" + example + ".json"));
        return new Host().run(JSON.parseObject(text, Feature.OrderedField));
    }

    /** amount of a recoup-deficit line of a period */
    private static BigDecimal recoup(String entity, String end, String item) {
        // Compares only the first ten characters of skssqz, the yyyy-MM-dd part, so any time part
        // is ignored. Returns null when no row matches, which makes the caller's compareTo throw
        // NullPointerException instead of failing an assert.
        return MemoryStore.copyOfRows(entity).stream().filter(r -> end.equals(r.getString("skssqz").substring(0, 10)) && item.equals(r.getString("item")))
                .map(r -> r.getBigDecimal("amount")).findFirst().orElse(null);
    }

    @Test
    void runsOldThenNewEngineSet() throws Exception {
        List<String> out = run("nssb").output();
        // Exactly two completed tasks, one per seasonal period in the example.
        assertEquals(2, out.stream().filter("task SeasonalCalcTask -> COMPLETED"::equals).count());
        assertTrue(out.contains("task progress: 100%"));
        // Q2 runs the old set (TaxpayEngine: 3 rows), Q3 the 2025 set (AccountingProfitEngine: 23 rows)
        Map<String, Long> rows = MemoryStore.copyOfRows("tccit_profit_summary").stream()
                .collect(Collectors.groupingBy(r -> r.getString("skssqz").substring(0, 10), Collectors.counting()));
        assertEquals(3L, rows.get("2025-06-30"));
        assertEquals(23L, rows.get("2025-09-30"));
        // head office: profit of both orgs, less zero-rated, reduced income, acceleration, tech transfer
        assertEquals(0, new BigDecimal("450000").compareTo(recoup("tccit_recoup_deficit_bill", "2025-06-30", "item1")));
        // The Q2 item7 figure is negative: the deductions exceed the profit lines.
        assertEquals(0, new BigDecimal("-73000").compareTo(recoup("tccit_recoup_deficit_bill", "2025-06-30", "item7")));
        assertEquals(0, new BigDecimal("200000").compareTo(recoup("tccit_recoup_deficit_bill", "2025-09-30", "item8")));
    }

    @Test
    void refetchAppliesStoredAdjustmentsAndAPlainRunDropsThem() throws Exception {
        Host host = run("refetch");
        List<String> out = host.output();
        // The refetch prints the calculation input, which must show the stored adjustment applied:
        // income bqfse 1385000, nontaxpresent 37000 and item8 3000.
        assertTrue(out.stream().anyMatch(l -> l.contains("\"type\":\"income\"") && l.contains("\"bqfse\":1385000")));
        assertTrue(out.stream().anyMatch(l -> l.contains("\"nontaxpresent\":37000")));
        assertTrue(out.stream().anyMatch(l -> l.contains("\"item\":\"item8\"") && l.contains("\"amount\":3000")));
        // the second, plain run deleted the adjustments and computed without them
        assertTrue(MemoryStore.copyOfRows("tccit_adjust_detail").isEmpty());
        // With the adjustments gone, Q3 item1 is 420000.
        assertEquals(0, new BigDecimal("420000").compareTo(recoup("tccit_recoup_deficit_bill", "2025-09-30", "item1")));
    }

    /**
     * Builds an unsaved DynamicObject from alternating name and value pairs. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
     */
    private static DynamicObject row(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    @Test
    void recoupDeficitFiguresFromTheEnginesOfTheRun() {
        // MemoryStore is static and shared, so it is cleared to keep rows from earlier Host runs
        // out of this direct calculation.
        MemoryStore.clear();
        DraftEngineContext ctx = new DraftEngineContext();
        Map<String, List<DynamicObject>> m = ctx.getSummaryDataMap();
        // Only the type "profit" row feeds item1: item1 comes out as 1000, not 6000.
        m.put("TaxpayEngine_summary", Arrays.asList(row("tccit_profit_summary", "type", "profit", "bqlje", new BigDecimal("1000")),
                row("tccit_profit_summary", "type", "income", "bqlje", new BigDecimal("5000"))));
        // Only itemnumber 009 feeds item2 (100). The 001 row's 900 is not counted.
        m.put("RealEstateSpeBizEngine_summary1", Arrays.asList(row("tccit_fdctdyw_nstz_sum", "itemnumber", "009", "bnljje", new BigDecimal("100")),
                row("tccit_fdctdyw_nstz_sum", "itemnumber", "001", "bnljje", new BigDecimal("900"))));
        m.put("ZeroRatingInEngine_summary", Collections.singletonList(row("tccit_zeroratingin_sum", "zeroratinginamount", new BigDecimal("50"))));
        m.put("NontaxEngine_summary", Arrays.asList(row("tccit_nontax_summary", "nontaxtotal", new BigDecimal("40")),
                row("tccit_nontax_summary", "nontaxtotal", new BigDecimal("-10"))));
        m.put("TreducedEngine_summary", Collections.singletonList(row("tccit_treduced_summary", "treducedtotal", new BigDecimal("30"))));
        m.put("AddDeductionEngine_summary", Collections.singletonList(row("tccit_adddeduct_sum", "bnyffyjjkcze", new BigDecimal("20"))));
        // Acceleration item5 is 70 - 60 = 10.
        m.put("AssertAcceDepreEngine_summary", Collections.singletonList(row("tccit_assert_acce_total", "xsjszjyhjsdzjje", new BigDecimal("70"), "zzzjje", new BigDecimal("60"))));
        m.put("IncredEngine_summary", Collections.singletonList(row("tccit_incred_summary", "incredtotal", new BigDecimal("25"))));
        // item6 is incred 25 plus the tech-transfer nontax 15, giving 40.
        m.put("TechTransEngine_summary_relate", Collections.singletonList(row("tccit_nontax_summary_m", "nontaxtotal", new BigDecimal("15"))));
        EngineModel model = new EngineModel("1001", "2025-04-01", "2025-06-30");
        Map<String, Object> custom = new HashMap<>();
        custom.put("shownontax", "true");
        custom.put("showtreduced", "true");
        custom.put("showincred", "true");
        // The show flags are strings, and declaretype 100 is passed as a string as well.
        custom.put("declaretype", "100");
        model.getCustom().putAll(custom);
        // The one adjustment row supplies item8 = 800.
        DynamicObject adjust = row("tccit_adjust_detail", "adjustamount", new BigDecimal("800"));
        // An empty map is passed as the second argument. The result is keyed item1 to item10.
        Map<String, BigDecimal> items = new RecoupDeficitEngine(ctx).getEachItemAmount(model, new HashMap<>(), new DynamicObject[]{adjust});
        assertEquals(0, new BigDecimal("1000").compareTo(items.get("item1")));
        assertEquals(0, new BigDecimal("100").compareTo(items.get("item2")));
        assertEquals(0, new BigDecimal("90").compareTo(items.get("item4")));   // 40 + 30 + 20, the negative nontax row left out
        assertEquals(0, new BigDecimal("10").compareTo(items.get("item5")));
        assertEquals(0, new BigDecimal("40").compareTo(items.get("item6")));
        assertEquals(0, new BigDecimal("910").compareTo(items.get("item7")));  // 1000 + 100 - 50 - 90 - 10 - 40
        assertEquals(0, new BigDecimal("800").compareTo(items.get("item9")));  // min(item7, item8 = adjustment 800)
        // item10 is item7 less item9: 910 - 800 = 110.
        assertEquals(0, new BigDecimal("110").compareTo(items.get("item10")));
    }
}
