/*
 * All three predicates go through standard(), which turns a null policy, a missing property or an
 * absent standard into an empty string; such a policy counts as a general enterprise.
 */
package kd.taxc.tccit.business.org;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Classifies a policy's org by the accounting standard it keeps its books under
 * (accountingstandards, by number): "sydw" public institution, "jrqy" financial enterprise, any
 * other (or none) general enterprise. Exactly one of the three holds.
 */
public class OrgWithFinanceService {
    private static String standard(DynamicObject policy) {
        // containsProperty guards against policies loaded without this field.
        DynamicObject s = policy == null || !policy.containsProperty("accountingstandards") ? null : policy.getDynamicObject("accountingstandards");
        // String.valueOf turns a null number into the text null, which matches neither code.
        return s == null ? "" : String.valueOf(s.getString("number"));
    }

    public static boolean isSydw(DynamicObject policy) {
        return "sydw".equals(standard(policy));
    }

    public static boolean isFinance(DynamicObject policy) {
        return "jrqy".equals(standard(policy));
    }

    public static boolean isYbqy(DynamicObject policy) {
        // Defined as the complement of the other two, so any other standard code falls here.
        return !isSydw(policy) && !isFinance(policy);
    }
}
