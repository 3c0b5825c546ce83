// Stand-in for the platform's ServiceFactory: the service registered for an interface.
// ICodeRuleService is served by the code-rule stand-in.
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register(ICodeRuleService.class, CodeRuleServiceHelper.SERVICE);
    }

    public static <T> void register(Class<T> type, T service) {
        SERVICES.put(type, service);
    }

    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            throw new IllegalStateException("no service registered for " + type.getName());
        }
        return type.cast(s);
    }
}
