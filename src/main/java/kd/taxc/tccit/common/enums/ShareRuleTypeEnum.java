/*
 * Maps each share-plan rule kind to the code rule type text it is stored under, which
 * getCodeRuleType returns.
 */
package kd.taxc.tccit.common.enums;

/**
 * Kinds of share plans (tccit_sbx_shareplan.coderuletype): annual (HJ), prepayment (YJ) and tax book
 * (TZ) rules; the codes are those the share-plan upgrade writes.
 */
public enum ShareRuleTypeEnum {
    HJ("GXNB"), YJ("GXYJ"), TZ("GXTZ");

    private final String codeRuleType;

    ShareRuleTypeEnum(String codeRuleType) {
        this.codeRuleType = codeRuleType;
    }

    public String getCodeRuleType() {
        return codeRuleType;
    }
}
