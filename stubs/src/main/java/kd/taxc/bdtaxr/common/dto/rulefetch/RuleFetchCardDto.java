// Stand-in for the tax base module's RuleFetchCardDto: one card (rule and fetch org) of a
// rule-fetch cell's adjustment.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.math.BigDecimal;

public class RuleFetchCardDto {
    private final String cardName;
    private final String ruleId;
    private final String ruleName;
    private final long fetchOrgId;
    private final BigDecimal adjustAmount;
    private final BigDecimal totalAmount;
    private final String adjustExplain;

    public RuleFetchCardDto(String cardName, String ruleId, String ruleName, long fetchOrgId, BigDecimal adjustAmount,
                            BigDecimal totalAmount, String adjustExplain) {
        this.cardName = cardName;
        this.ruleId = ruleId;
        this.ruleName = ruleName;
        this.fetchOrgId = fetchOrgId;
        this.adjustAmount = adjustAmount;
        this.totalAmount = totalAmount;
        this.adjustExplain = adjustExplain;
    }
}
