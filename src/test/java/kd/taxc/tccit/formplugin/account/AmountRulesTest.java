/*
 * Checks the amount arithmetic of the account sheets against an in-memory store that is cleared
 * before each test. getCellAmount and getCellAmountList sum detail and adjustment rows for one org
 * and period, and calcSummery writes summary rows whose amounts come from calcAmount. Probe adds
 * only an empty deleteData so the inherited logic can run, while Chain defines five summary rows
 * to show the order in which rows are computed and read. The last test covers the formula parser
 * and the calculator.
 */
package kd.taxc.tccit.formplugin.account;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.common.dto.DraftAmountDto;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/** The amount rules the annual sheets rest on: cell amounts, their merge and the summary chain. */
class AmountRulesTest {
    private static final String DET = "tccit_assets_detail";

    static class Probe extends AbstractEngine {
        @Override
        public void deleteData(EngineModel model) {
        }
    }

    /** Rows 1..3 are fixed amounts (row 4 reads row 5, listed after it); row 5 sums rows 1..5. */
    static class Chain extends AbstractSummaryPlugin {
        @Override
        public Object calcAmount(String rowType, String columnType, Map<String, Object> params) {
            switch (rowType) {
                case "4": return getSum(new java.util.ArrayList<>(List.of("5")), columnType);
                // Row 5's total of 61.5 comes from 10.5 + 20.5 + 30.5 + 0, with row 4 still at
                // zero.
                case "5": return getSum(DraftSummaryEnum.ASSETADJUST.getItemTypes(), columnType);
                // Appends 0.5 to the row number as text, so row 2 gives 20.5.
                default: return new BigDecimal(rowType + "0.5");
            }
        }

        @Override
        public DraftSummaryEnum getDraftSummaryEnum() {
            return DraftSummaryEnum.ASSETADJUST;
        }

        @Override
        public void deleteData(EngineModel model) {
        }
    }

    @BeforeEach
    void clear() {
        MemoryStore.clear();
    }

    /**
     * Every seeded row belongs to org 100 and the 2024 period unless the alternating key and value
     * pairs override them.
     */
    private static void row(String entity, Object... kv) {
        Map<String, Object> m = new HashMap<>(Map.of("org", 100L, "skssqq", "2024-01-01", "skssqz", "2024-12-31"));
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        MemoryStore.seed(entity, m);
    }

    /**
     * Query parameters for org 100 and the same period; with convertDyn true, getCellAmount reads
     * only the status 0 row.
     */
    private static Map<String, Object> params(boolean convert) {
        Map<String, Object> p = new HashMap<>(Map.of("orgid", "100", "skssqq", "2024-01-01", "skssqz", "2024-12-31"));
        p.put("convertDyn", convert);
        return p;
    }

    @Test
    void cellAmountSumsDetailsAndAdjustmentsByStatus() {
        row(DET, "entrytype", "zzje", "ruleid", 5L, "itemnumber", "A1", "amount", "10.004", "datastatus", "1");
        // This blank-status row with itemnumber A1_ still counts toward item A1, as the 12.01
        // below shows.
        row(DET, "entrytype", "zzje", "ruleid", 5L, "itemnumber", "A1_", "amount", "0.001", "datastatus", " ");
        row(DET, "entrytype", "zzje", "ruleid", 5L, "itemnumber", "A1", "amount", "7", "datastatus", "0");
        // The ssje row has a different entry type, so it never enters the zzje sums.
        row(DET, "entrytype", "ssje", "ruleid", 5L, "itemnumber", "A1", "amount", "99", "datastatus", "1");
        row("tccit_adjust_detail", "entrytype", "zzje", "ruleid", 5L, "itemnumber", "A1", "adjustamount", "2", "datastatus", "1");
        row("tccit_adjust_detail", "entrytype", "zzje", "ruleid", 6L, "itemnumber", "A1", "adjustamount", "50", "datastatus", "1");
        Probe p = new Probe();
        // 10.004 + 0.001 + 2 = 12.005 -> 12.01; the status "0" row and rule 6 are left out
        assertEquals(new BigDecimal("12.01"), p.getCellAmount(params(false), null, "zzje", null, "A1", 5L, DET));
        // With convertDyn true only the status 0 row counts, rounded to two places; the status 1
        // adjustment is left out too.
        assertEquals(new BigDecimal("7.00"), p.getCellAmount(params(true), null, "zzje", null, "A1", 5L, DET));
        // With no item and no rule, every zzje row except the status 0 one counts: 10.004 + 0.001
        // + 2 + 50 = 62.005, which rounds to 62.01.
        assertEquals(new BigDecimal("62.01"), p.getCellAmount(params(false), null, "zzje", null, null, null, DET));
    }

    @Test
    void cellAmountListMergesRowsPerEntrytypeAndRule() {
        row(DET, "entrytype", "zzje", "ruleid", 5L, "itemnumber", "x", "amount", "5", "datastatus", "1");
        row(DET, "entrytype", "zzje", "ruleid", 6L, "itemnumber", "x", "amount", "1.125", "datastatus", "1");
        row(DET, "entrytype", "ssje", "ruleid", 5L, "itemnumber", "x", "amount", "4", "datastatus", "1");
        row("tccit_adjust_detail", "entrytype", "zzje", "ruleid", 5L, "itemnumber", "x", "adjustamount", "3", "datastatus", "1");
        // Results come back one per entry type and rule pair, and a pair with no rows, ssje/6, is
        // absent.
        List<DraftAmountDto> list = new Probe().getCellAmountList(params(false), Arrays.asList("zzje", "ssje"), null,
                Arrays.asList(5L, 6L), DET);
        Map<String, BigDecimal> got = new HashMap<>();
        list.forEach(d -> got.put(d.getEntrytype() + "/" + d.getRuleId(), d.getAmount()));
        // zzje/5 merges detail 5 and adjustment 3 into 8.00, and 1.125 rounds half up to 1.13.
        assertEquals(Map.of("zzje/5", new BigDecimal("8.00"), "zzje/6", new BigDecimal("1.13"), "ssje/5", new BigDecimal("4.00")), got);
    }

    @Test
    void summaryChainSumsEarlierRowsAndReplacesThePeriod() {
        Chain c = new Chain();
        Map<String, Object> p = params(false);
        c.calcSummery(p);
        // The second run still leaves row 4 at zero, so it does not pick up row 5 as stored by the
        // first run.
        c.calcSummery(p);
        Map<String, BigDecimal> rows = new HashMap<>();
        QueryServiceHelper.query("tccit_dg_asset_adjust", "itemtype,amount", new QFilter[]{new QFilter("orgid", "=", 100L)})
                .forEach(r -> rows.put(r.getString("itemtype"), r.getBigDecimal("amount").stripTrailingZeros()));
        // rows 1..3 are 10.5, 20.5, 30.5; row 4 reads row 5 before it exists (0); row 5 = 61.5
        assertEquals(Map.of("1", new BigDecimal("10.5"), "2", new BigDecimal("20.5"), "3", new BigDecimal("30.5"),
                "4", BigDecimal.ZERO, "5", new BigDecimal("61.5")), rows);
    }

    @Test
    void formulasEvaluateExactly() {
        // parseformula returns each distinct cell reference once, in order of first appearance,
        // even though Q[001] occurs twice.
        assertEquals(List.of("{Q[001]}", "{Q[002]}"), ParseUtils.parseformula("{Q[001]}-{Q[002]}+{Q[001]}"));
        // A double minus is read as subtracting a negative: 10000 - (-2000) - 0 = 12000.
        assertEquals("12000", CalculateService.calculate("10000--2000-0"));
        // Division is exact: (1+2)*5/2 gives 7.5, returned without trailing zeros.
        assertEquals("7.5", CalculateService.calculate("(1+2)*5/2"));
    }
}
