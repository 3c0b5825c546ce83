// Stand-in for the platform's CodeRuleServiceHelper: bill numbers computed per entity, the
// entity number in upper case and a running number per entity: TCCIT_XXX-000001, -000002, ...
// SERVICE is the ICodeRuleService that gives the same numbers.
package kd.bos.servicehelper.coderule;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> NEXT = new ConcurrentHashMap<>();
    public static final ICodeRuleService SERVICE = CodeRuleServiceHelper::getNumber;

    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        long n = NEXT.computeIfAbsent(entity, k -> new AtomicLong(1)).getAndIncrement();
        return String.format("%s-%06d", entity.toUpperCase(Locale.ROOT), n);
    }

    public static String[] getBatchNumber(String entity, DynamicObject obj, String orgId, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) {
            out[i] = getNumber(entity, obj, orgId);
        }
        return out;
    }

    /** Restarts the running numbers (a new scenario). */
    public static void reset() {
        NEXT.clear();
    }
}
