/*
 * Lists the annual summary entities by constant name. getEntityName returns the name itself, and
 * values() keeps the order declared here.
 */
package kd.taxc.tccit.common.enums;

/**
 * Summary entities of the annual profit working papers; the constant name is the entity name.
 */
public enum YearDraftSummaryEnum {
    tccit_profit_income_sum, tccit_profit_cost_summary, tccit_dg_a101020_sum, tccit_dg_a102020_sum,
    tccit_dg_a103000_sum, tccit_dg_a100000_1_sum;

    public String getEntityName() {
        return name();
    }
}
