/*
 * Builds a SeasonalDraftEngineHandler for org 1001 and checks how sort() splits its engines into
 * base, middle and upper batches, which fixes their run order. The period end date chooses the
 * engine set. 2025-09-30 gets the newer set, with AccountingProfitEngine alone in the middle.
 * 2025-06-30 gets the old set, with TaxpayEngine in base and an empty middle. RecoupDeficitEngine
 * is always upper.
 */
package kd.taxc.tccit.business.engine.refactoring.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/** Batches: the papers RecoupDeficitEngine reads are all done before it starts. */
class SeasonalDraftEngineHandlerTest {
    private static List<String> names(List<DraftEngine> engines) {
        // A null batch becomes an empty list, so an absent batch compares like an empty one.
        return engines == null ? List.of() : engines.stream().map(e -> e.getClass().getSimpleName()).collect(Collectors.toList());
    }

    /**
     * The calls must run in this order, init(), init(model), then sort(); the batch fields are
     * read only after sort.
     */
    private static SeasonalDraftEngineHandler sorted(String end) {
        EngineModel model = new EngineModel("1001", "2025-07-01", end);
        model.addCustom("levytype", "czzs");
        SeasonalDraftEngineHandler h = new SeasonalDraftEngineHandler();
        h.init();
        h.init(model);
        h.sort();
        return h;
    }

    @Test
    void batchesOf2025Set() {
        SeasonalDraftEngineHandler h = sorted("2025-09-30");
        List<String> base = names(h.baseDraftEngines);
        assertTrue(base.containsAll(Arrays.asList("AssetsDataEngine", "IncredEngine", "TechTransEngine", "NontaxEngine", "ZeroRatingInEngine",
                "TreducedEngine", "ApportionEngine", "AssertAcceDepreEngine", "RealEstateSpeBizEngine", "AddDeductionEngine")));
        assertEquals(List.of("AccountingProfitEngine"), names(h.middleDraftEngines));
        // The upper batch is compared as a set, because order within a batch is not checked.
        assertEquals(java.util.Set.of("RecoupDeficitEngine", "YjQyyhEngine"), java.util.Set.copyOf(names(h.upperDraftEngines)));
    }

    @Test
    void oldSetBeforeTheCutOver() {
        SeasonalDraftEngineHandler h = sorted("2025-06-30");
        assertTrue(names(h.baseDraftEngines).contains("TaxpayEngine"));
        assertTrue(names(h.middleDraftEngines).isEmpty());
        assertEquals(java.util.Set.of("RecoupDeficitEngine", "YjQyyhEngine"), java.util.Set.copyOf(names(h.upperDraftEngines)));
    }
}
