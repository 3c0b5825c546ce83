// Stand-in for the platform's DispatchServiceHelper: calls a business service of another app by
// name. The class serving "<cloud>/<app>/<service>" is read from src/main/resources/services.json
// ({"taxc/bdtaxr/RuleEnginService": "<class name>", ...}); the method is the public one of that
// name whose parameters take the arguments, called on a new instance (or statically).
package kd.bos.servicehelper;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {
    private static JSONObject registry;

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String key = cloudId + "/" + appId + "/" + serviceName;
        String className = registry().getString(key);
        if (className == null) {
            throw new KDBizException("no service registered for " + key);
        }
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> c = Class.forName(className);
            for (Method m : c.getMethods()) {
                if (m.getName().equals(methodName) && fits(m.getParameterTypes(), args)) {
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
                    return m.invoke(target, args);
                }
            }
            throw new KDBizException("no method " + methodName + " on " + className);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            throw t instanceof RuntimeException ? (RuntimeException) t : new KDBizException(String.valueOf(t));
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(key + ": " + e);
        }
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isInstance(args[i]) && !types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static synchronized JSONObject registry() {
        if (registry == null) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("services.json")) {
                registry = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new KDBizException("bad services.json: " + e.getMessage());
            }
        }
        return registry;
    }
}
