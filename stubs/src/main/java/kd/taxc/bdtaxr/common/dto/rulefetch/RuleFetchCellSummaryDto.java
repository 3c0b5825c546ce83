// Stand-in for the tax base module's RuleFetchCellSummaryDto: the adjustment totals of one
// rule-fetch cell of a report.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;

public class RuleFetchCellSummaryDto {
    private final Long ruleFetchMainId;
    private final String ruleTable;
    private final String ruleId;
    private final String ruleItem;
    private final String cellId;
    private final BigDecimal sumAdjustAmount;
    private final BigDecimal sumLastAmount;
    private final String dynamicUniqueValue;

    public RuleFetchCellSummaryDto(Long ruleFetchMainId, String ruleTable, String ruleId, String ruleItem, String cellId,
                                   BigDecimal sumAdjustAmount, BigDecimal sumLastAmount, String dynamicUniqueValue) {
        this.ruleFetchMainId = ruleFetchMainId;
        this.ruleTable = ruleTable;
        this.ruleId = ruleId;
        this.ruleItem = ruleItem;
        this.cellId = cellId;
        this.sumAdjustAmount = sumAdjustAmount;
        this.sumLastAmount = sumLastAmount;
        this.dynamicUniqueValue = dynamicUniqueValue;
    }
}
