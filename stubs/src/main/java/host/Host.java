// Host runner: stands in for the platform's part. Reads a scenario (JSON), seeds the request
// context, the in-memory store and the H2 database, runs the steps in order and prints one line
// per effect (saves and deletes in the store are found by comparing it before and after a step;
// work a step submitted to ThreadPoolsService is waited for first).
//
// Scenario: {"context": {"userId": 1, "orgId": 2, "userName": "x"},
//   "data": {"<entity>": [{field: value, "<entry>": [{...}], "<ref>": id}]},
//   "sql": ["insert ..."],
//   "steps": [{"upgrade": "<class>", "hook": "before"|"after"},
//             {"call": "<class>", "method": "m", "args": [...], "argTypes": ["long", ...]},
//               ("newArgs": [...] builds the instance through that constructor; "printArgs": true
//               also prints every argument after the call, for hooks that change their arguments),
//             {"dump": "entity"} or {"dump": ["entity", ...]}, {"sqlQuery": "select ..."}]}
// Step kinds are looked up in STEPS (filled in the static block below), else as the class
// host.<Kind>Step (see Step).
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.JavaBeanSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class Host {
    private static final Map<String, Step> STEPS = new ConcurrentHashMap<>();
    private final List<String> output = new ArrayList<>();

    static {
        register("upgrade", Host::upgrade);
        register("call", Host::call);
        register("dump", Host::dump);
        register("sqlQuery", Host::sqlQuery);
        register("import", new ImportSteps());
        FormSteps.registerAll();
    }

    public static void register(String kind, Step step) {
        STEPS.put(kind, step);
    }

    public static void main(String[] args) throws Exception {
        new Host().run(JSON.parseObject(Files.readString(Paths.get(args[0])), Feature.OrderedField));
    }

    /** Every line printed so far. */
    public List<String> output() {
        return output;
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    /** Starts from an empty store and database, seeds them and runs the steps. */
    public Host run(JSONObject scenario) {
        MemoryStore.clear();
        CodeRuleServiceHelper.reset();
        DB.reset();
        JSONObject ctx = scenario.getJSONObject("context");
        if (ctx != null) {
            RequestContext.get().setUserId(ctx.getLongValue("userId"));
            RequestContext.get().setOrgId(ctx.getLongValue("orgId"));
            RequestContext.get().setUserName(Objects.toString(ctx.getString("userName"), ""));
        }
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    MemoryStore.put(entity, seed(new DynamicObject(EntityMetadataCache.getDataEntityType(entity)), (JSONObject) row));
                }
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.of("taxc"), sql.getString(i));
        }
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            step(steps.getJSONObject(i));
        }
        return this;
    }

    /** Runs one step and prints its effects; an exception that escapes is printed, not thrown. */
    public void step(JSONObject step) {
        Map<String, List<DynamicObject>> before = MemoryStore.snapshot();
        kd.bos.mvc.form.FormView.nextRequest();
        try {
            String kind = step.keySet().iterator().next();
            Step s = STEPS.computeIfAbsent(kind, Host::byName);
            s.run(this, step);
            kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService.getInstance().awaitAll().forEach(t -> print("async exception: " + t));
        } catch (Throwable e) {
            Throwable t = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            print("exception: " + t);
            if (Boolean.getBoolean("host.trace")) {
                t.printStackTrace();
            }
        }
        printChanges(before, MemoryStore.snapshot());
    }

    private static Step byName(String kind) {
        String cls = "host." + Character.toUpperCase(kind.charAt(0)) + kind.substring(1) + "Step";
        return TypesContainer.createInstance(cls);
    }

    private static DynamicObject seed(DynamicObject o, JSONObject row) {
        for (String f : row.keySet()) {
            Object v = row.get(f);
            if (v instanceof JSONArray) {
                DynamicObjectCollection entries = o.getDynamicObjectCollection(f);
                for (Object e : (JSONArray) v) {
                    seed(entries.addNew(), (JSONObject) e);
                }
            } else {
                o.set(f, v);
            }
        }
        return o;
    }

    private static void upgrade(Host host, JSONObject step) {
        String cls = step.getString("upgrade");
        IUpgradeService service = TypesContainer.createInstance(cls);
        boolean after = "after".equals(step.getString("hook"));
        String sqlFile = cls.substring(cls.lastIndexOf('.') + 1) + ".sql";
        UpgradeResult r = after ? service.afterExecuteSqlWithResult("1.0", "1", "taxc", sqlFile)
                : service.beforeExecuteSqlWithResult("1.0", "1", "taxc", sqlFile);
        String name = cls.substring(cls.lastIndexOf('.') + 1) + (after ? ".after" : ".before");
        host.print("upgrade " + name + " -> " + (r == null ? "null" : "success=" + r.isSuccess() + " log=" + oneLine(r.getLog())
                + (r.getErrorInfo() == null ? "" : " errorInfo=" + oneLine(r.getErrorInfo()))
                + (r.getEl() == null ? "" : " el=" + r.getEl())));
    }

    private static void call(Host host, JSONObject step) throws Exception {
        Class<?> cls = Class.forName(step.getString("call"));
        String name = step.getString("method");
        JSONArray args = step.getJSONArray("args") == null ? new JSONArray() : step.getJSONArray("args");
        JSONArray types = step.getJSONArray("argTypes");
        Method m = null;
        for (Method c : cls.getMethods()) {
            if (c.getName().equals(name) && c.getParameterCount() == args.size() && (types == null || Arrays.equals(typeNames(c), types.toArray()))) {
                m = c;
            }
        }
        if (m == null) {
            throw new NoSuchMethodException(cls.getName() + "." + name + "/" + args.size());
        }
        Type[] pts = m.getGenericParameterTypes();
        Object[] values = new Object[pts.length];
        for (int i = 0; i < pts.length; i++) {
            values[i] = args.get(i) == null ? null : JSON.parseObject(JSON.toJSONString(args.get(i)), pts[i]);
        }
        JSONArray ctor = step.getJSONArray("newArgs");
        Object target = Modifier.isStatic(m.getModifiers()) ? null
                : ctor == null ? TypesContainer.createInstance(cls.getName()) : construct(cls, ctor);
        Object result = m.invoke(target, values);
        host.print("call " + cls.getSimpleName() + "." + name + " -> " + json(result));
        for (int i = 0; step.getBooleanValue("printArgs") && i < values.length; i++) {
            host.print("  arg" + i + " after: " + json(values[i]));
        }
    }

    /** A new instance through the constructor taking "newArgs" (converted like "args"). */
    private static Object construct(Class<?> cls, JSONArray args) throws Exception {
        for (java.lang.reflect.Constructor<?> c : cls.getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Type[] pts = c.getGenericParameterTypes();
                Object[] values = new Object[pts.length];
                for (int i = 0; i < pts.length; i++) {
                    values[i] = args.get(i) == null ? null : JSON.parseObject(JSON.toJSONString(args.get(i)), pts[i]);
                }
                return c.newInstance(values);
            }
        }
        throw new NoSuchMethodException(cls.getName() + ".<init>/" + args.size());
    }

    private static Object[] typeNames(Method m) {
        return Arrays.stream(m.getParameterTypes()).map(Class::getName).toArray();
    }

    private static void dump(Host host, JSONObject step) {
        Object d = step.get("dump");
        for (Object entity : d instanceof JSONArray ? (JSONArray) d : List.of(d)) {
            List<DynamicObject> rows = MemoryStore.copyOfRows(entity.toString());
            host.print("dump " + entity + " (" + rows.size() + " rows)");
            rows.forEach(r -> host.print("  " + json(r)));
        }
    }

    private static void sqlQuery(Host host, JSONObject step) {
        String sql = step.getString("sqlQuery");
        List<Map<String, Object>> rows = DB.query(DBRoute.of("taxc"), sql);
        host.print("sql " + sql + " (" + rows.size() + " rows)");
        rows.forEach(r -> host.print("  " + json(r)));
    }

    private void printChanges(Map<String, List<DynamicObject>> before, Map<String, List<DynamicObject>> after) {
        for (String table : after.keySet()) {
            Map<Object, String> old = byId(before.get(table));
            Map<Object, String> now = byId(after.get(table));
            now.forEach((id, row) -> {
                if (!old.containsKey(id)) {
                    print("saved " + table + " id=" + id + " " + row);
                } else if (!old.get(id).equals(row)) {
                    print("saved " + table + " id=" + id + " (changed) " + row);
                }
            });
            old.keySet().stream().filter(id -> !now.containsKey(id)).forEach(id -> print("deleted " + table + " id=" + id));
        }
        before.keySet().stream().filter(t -> !after.containsKey(t))
                .forEach(t -> byId(before.get(t)).keySet().forEach(id -> print("deleted " + t + " id=" + id)));
    }

    private static Map<Object, String> byId(List<DynamicObject> rows) {
        Map<Object, String> m = new LinkedHashMap<>();
        if (rows != null) {
            rows.forEach(r -> m.put(Conv.key(r.getPkValue()), json(r)));
        }
        return m;
    }

    /** A value as JSON: objects by their stored values, references as ids, dates as text. */
    public static String json(Object value) {
        return JSON.toJSONString(plain(value), SerializerFeature.WriteMapNullValue, SerializerFeature.WriteBigDecimalAsPlain,
                SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((DynamicObject) v).getStoredValues().forEach((k, x) -> m.put(k, x instanceof DynamicObject && !(x instanceof Collection)
                    ? Conv.key(((DynamicObject) x).getPkValue()) : plain(x)));
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(String.valueOf(k), plain(x)));
            return m;
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            (v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v).forEach(x -> l.add(plain(x)));
            return l;
        }
        if (v instanceof Date) {
            return Conv.toString(v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).signum() == 0 ? BigDecimal.ZERO : ((BigDecimal) v).stripTrailingZeros();
        }
        // A result bean carrying a data object (e.g. BaseResult.ok(draft)): its properties, the
        // data object printed as one.
        if (v != null && SerializeConfig.getGlobalInstance().getObjectWriter(v.getClass()) instanceof JavaBeanSerializer) {
            try {
                Map<String, Object> m = ((JavaBeanSerializer) SerializeConfig.getGlobalInstance().getObjectWriter(v.getClass())).getFieldValuesMap(v);
                if (m.values().stream().anyMatch(x -> x instanceof DynamicObject)) {
                    return plain(m);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    private static String oneLine(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", " | ");
    }
}
