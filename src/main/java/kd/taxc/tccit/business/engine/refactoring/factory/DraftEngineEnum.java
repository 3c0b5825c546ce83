/*
 * Enum constants that hold engine lists built once by DraftEngineBuilder when the enum class
 * initialises; every use of a constant sees the same list and shared context, and TCCIT_YEARLY's
 * engines field stays null.
 */
package kd.taxc.tccit.business.engine.refactoring.factory;

import java.util.List;

import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;

public enum DraftEngineEnum {

    TCCIT_SEASONAL(DraftEngineBuilder.getDraftEngines("tccit_seasonal")),
    TCCIT_SEASONAL_2025(DraftEngineBuilder.getDraftEngines("tccit_seasonal_2025")),
    TCCIT_YEARLY,
    ;

    public List<DraftEngine> engines;

    private DraftEngineEnum() {

    }
    private DraftEngineEnum(List<DraftEngine> engines) {
        this.engines=engines;
    }
}
