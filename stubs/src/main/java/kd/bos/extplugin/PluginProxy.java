// Stand-in for the platform's PluginProxy: an extension point with a default implementation.
// Extensions are registered under the point's key, in code (register) or as seeded rows of
// bos_ext_plugin (extkey, classname: a class with a public no-arg constructor). A call runs every
// registered extension, or the default when none is registered, and returns their results.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new LinkedHashMap<>();
    private final T defaultImpl;
    private final Class<T> type;
    private final String key;

    private PluginProxy(T defaultImpl, Class<T> type, String key) {
        this.defaultImpl = defaultImpl;
        this.type = type;
        this.key = key;
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String key) {
        return new PluginProxy<>(defaultImpl, type, key);
    }

    public static synchronized void register(String key, Object extension) {
        REGISTERED.computeIfAbsent(key, k -> new ArrayList<>()).add(extension);
    }

    public static synchronized void clear() {
        REGISTERED.clear();
    }

    /** The registered extensions of this point that implement its interface. */
    public List<T> getExtensions() {
        List<T> out = new ArrayList<>();
        synchronized (PluginProxy.class) {
            REGISTERED.getOrDefault(key, new ArrayList<>()).forEach(o -> out.add(type.cast(o)));
        }
        for (DynamicObject row : QueryServiceHelper.query("bos_ext_plugin", "classname", new QFilter[]{new QFilter("extkey", "=", key)})) {
            try {
                out.add(type.cast(Class.forName(row.getString("classname")).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("extension " + row.getString("classname") + " of " + key + ": " + e, e);
            }
        }
        return out;
    }

    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<T> targets = getExtensions();
        if (targets.isEmpty()) {
            targets.add(defaultImpl);
        }
        List<R> results = new ArrayList<>();
        targets.forEach(t -> results.add(call.apply(t)));
        return results;
    }
}
