/*
 * Default of the annual custom-rule extension point; it names no F7 item entity for any custom
 * rule type.
 */
package kd.taxc.tccit.formplugin.year.rule;

import kd.sdk.taxc.tccit.extpoint.IYearCustomRuleExtService;

/**
 * Default of the annual custom-rule extension point: the module itself binds no base data to the
 * custom rules, so there is no item entity (null) until an extension names one.
 */
public class DefaultYearCustomRuleExtService implements IYearCustomRuleExtService {
    @Override
    public String getYearCustomRuleF7Number(String type) {
        // The same null is returned for every type.
        return null;
    }
}
