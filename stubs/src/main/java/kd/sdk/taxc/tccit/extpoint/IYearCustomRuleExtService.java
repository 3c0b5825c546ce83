// Stand-in for the SDK's IYearCustomRuleExtService: extension point that names the base-data entity
// whose records are the items of the annual custom rules (rule type "hjcustomrule").
package kd.sdk.taxc.tccit.extpoint;

public interface IYearCustomRuleExtService {
    String getYearCustomRuleF7Number(String type);
}
