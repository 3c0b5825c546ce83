/*
 * Mutable holder of one summed amount together with the entry type, rule id and item number it was
 * grouped by.
 */
package kd.taxc.tccit.common.dto;

import java.math.BigDecimal;

/**
 * An amount summed per entry type, rule and item number.
 */
public class DraftAmountDto {

    /**
     * There is no default value, so an amount that was never set reads as null, not zero.
     */
    private BigDecimal amount;
    private String entrytype;
    private String ruleId;
    private String itemnumber;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getEntrytype() {
        return entrytype;
    }

    public void setEntrytype(String entrytype) {
        this.entrytype = entrytype;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getItemnumber() {
        return itemnumber;
    }

    public void setItemnumber(String itemnumber) {
        this.itemnumber = itemnumber;
    }
}
