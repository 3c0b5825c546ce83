// Stand-in helper (no platform counterpart): runs ORM queries on kd.bos.orm.MemoryStore.
// Select lists: comma separated items `path [as] alias` (alias defaults to the path as
// written), `sum(path)` (a path may be `a+b-c`), `count(path)`, `max`, `min`, `avg` (other items
// group the rows), and `*` for every field of the entity (`entry.*`: every field of that entry).
// A reference reads as its id. When the select list or order by names an entry path
// (`entryentity.amount`), there is one row per entry row (a main row without entry rows gives one
// row with nulls there), and filters on that entry test that row.
// Otherwise filters on an entry's fields test one entry row together (a main row passes when one
// of its entry rows passes them all), and the main row is given once.
// Order by: "a desc, b" (paths or aliases). `start`/`limit` cut the rows (limit < 0: all).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public final class StoreQuery {
    private static final Pattern AGG = Pattern.compile("(?i)(sum|count|max|min|avg)\\s*\\((.*)\\)");

    public final List<String> columns = new ArrayList<>();
    public final List<Object[]> rows = new ArrayList<>();

    private StoreQuery() {
    }

    /** The stored rows (live) of an entity that pass all filters, in order-by order. */
    public static List<DynamicObject> match(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        List<String> fchain = filterChain(EntityMetadataCache.getDataEntityType(entity), filters);
        for (DynamicObject r : MemoryStore.copyOfRows(entity)) {
            if (binds(r, fchain).stream().anyMatch(b -> QFilter.testAll(filters, r, b))) {
                out.add(r);
            }
        }
        List<String[]> order = orderItems(orderBy, Collections.emptyMap());
        if (!order.isEmpty()) {
            out.sort(comparator(order, r -> r, Collections.emptyMap()));
        }
        return out;
    }

    public static StoreQuery run(String entity, String select, QFilter[] filters, String orderBy, int start, int limit) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> items = selectItems(select, type);
        Map<String, String> aliasToExpr = new HashMap<>();
        List<String> chain = new ArrayList<>();
        boolean agg = false;
        for (String[] it : items) {
            aliasToExpr.put(it[1].toLowerCase(Locale.ROOT), it[0]);
            agg |= it[2] != null;
            List<String> c = entryChain(type, it[0]);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        List<String[]> order = orderItems(orderBy, aliasToExpr);
        for (String[] o : order) {
            List<String> c = entryChain(type, o[0]);
            if (c.size() > chain.size()) {
                chain = c;
            }
        }
        List<Object[]> ctx = new ArrayList<>();
        List<String> fchain = chain.isEmpty() ? filterChain(type, filters) : chain;
        for (DynamicObject r : MemoryStore.copyOfRows(entity)) {
            if (chain.isEmpty()) {
                if (binds(r, fchain).stream().anyMatch(b -> QFilter.testAll(filters, r, b))) {
                    ctx.add(new Object[]{r, new HashMap<String, DynamicObject>()});
                }
                continue;
            }
            for (Map<String, DynamicObject> b : binds(r, chain)) {
                if (QFilter.testAll(filters, r, b)) {
                    ctx.add(new Object[]{r, b});
                }
            }
        }
        StoreQuery q = new StoreQuery();
        items.forEach(it -> q.columns.add(it[1]));
        if (!agg && !order.isEmpty()) {
            ctx.sort(comparator(order, c -> (DynamicObject) c[0], null));
        }
        for (Object[] c : ctx) {
            Object[] row = new Object[items.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = read((DynamicObject) c[0], items.get(i)[0], bind(c));
            }
            q.rows.add(row);
        }
        if (agg) {
            q.aggregate(items);
            if (!order.isEmpty()) {
                List<Integer> idx = new ArrayList<>();
                for (String[] o : order) {
                    idx.add(q.columns.stream().map(s -> s.toLowerCase(Locale.ROOT)).toList().indexOf(o[2]));
                }
                q.rows.sort((a, b) -> {
                    for (int k = 0; k < idx.size(); k++) {
                        int c = idx.get(k) < 0 ? 0 : Conv.compare(a[idx.get(k)], b[idx.get(k)]);
                        if (c != 0) {
                            return "desc".equals(order.get(k)[1]) ? -c : c;
                        }
                    }
                    return 0;
                });
            }
        }
        int from = Math.min(Math.max(start, 0), q.rows.size());
        int to = limit < 0 ? q.rows.size() : Math.min(q.rows.size(), from + limit);
        List<Object[]> cut = new ArrayList<>(q.rows.subList(from, to));
        q.rows.clear();
        q.rows.addAll(cut);
        return q;
    }

    /** The rows as flat DynamicObjects keyed by the select aliases. */
    public DynamicObjectCollection toCollection(String entity) {
        DynamicObjectType t = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(t, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(t);
            for (int i = 0; i < columns.size(); i++) {
                o.set(columns.get(i), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> bind(Object[] c) { return (Map<String, DynamicObject>) c[1]; }

    private static Object read(DynamicObject r, String expr, Map<String, DynamicObject> bind) {
        Matcher m = AGG.matcher(expr);
        String path = m.matches() ? m.group(2).trim() : expr;
        if ("1".equals(path) || "*".equals(path)) {
            return 1;
        }
        if (path.matches("[\\w.]+([+-][\\w.]+)+")) { // "a+b-c": the signed sum of the fields
            BigDecimal v = BigDecimal.ZERO;
            for (Matcher t = Pattern.compile("([+-]?)([\\w.]+)").matcher(path); t.find(); ) {
                BigDecimal x = Conv.toBigDecimal(read(r, t.group(2), bind));
                x = x == null ? BigDecimal.ZERO : x;
                v = "-".equals(t.group(1)) ? v.subtract(x) : v.add(x);
            }
            return v;
        }
        List<Object> vals = DynamicObject.readPath(r, path, bind);
        return vals.isEmpty() ? null : Conv.key(vals.get(0));
    }

    private void aggregate(List<String[]> items) {
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : rows) {
            List<Object> key = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i)[2] == null) {
                    key.add(Conv.toString(r[i]));
                }
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        if (groups.isEmpty() && items.stream().allMatch(it -> it[2] != null)) {
            groups.put(Collections.emptyList(), new ArrayList<>());
        }
        rows.clear();
        for (List<Object[]> g : groups.values()) {
            Object[] out = new Object[items.size()];
            for (int i = 0; i < out.length; i++) {
                String fn = items.get(i)[2];
                out[i] = fn == null ? g.get(0)[i] : fold(fn, g, i);
            }
            rows.add(out);
        }
    }

    private static Object fold(String fn, List<Object[]> g, int i) {
        Object acc = null;
        int n = 0;
        for (Object[] r : g) {
            Object v = r[i];
            if (v == null) {
                continue;
            }
            n++;
            switch (fn) {
                case "sum": case "avg": acc = acc == null ? Conv.toBigDecimal(v) : ((BigDecimal) acc).add(Conv.toBigDecimal(v)); break;
                case "max": acc = acc == null || Conv.compare(v, acc) > 0 ? v : acc; break;
                case "min": acc = acc == null || Conv.compare(v, acc) < 0 ? v : acc; break;
                default: break;
            }
        }
        if ("count".equals(fn)) {
            return n;
        }
        if ("avg".equals(fn) && acc != null) {
            return ((BigDecimal) acc).divide(BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP);
        }
        return acc;
    }

    /** [expr, alias, aggregate function or null] per select item. */
    static List<String[]> selectItems(String select, DynamicObjectType type) {
        List<String[]> items = new ArrayList<>();
        for (String raw : splitTop(select == null ? "*" : select)) {
            String s = raw.trim().replaceAll("\\s*\\(\\s*", "(").replaceAll("\\s*\\)", ")");
            if (s.isEmpty()) {
                continue;
            }
            if ("*".equals(s)) {
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty)) {
                        items.add(new String[]{p.getName(), p.getName(), null});
                    }
                }
                continue;
            }
            if (s.endsWith(".*") && type.getProperty(s.substring(0, s.length() - 2)) instanceof DynamicCollectionProperty) {
                String e = s.substring(0, s.length() - 2);
                for (IDataEntityProperty p : ((DynamicCollectionProperty) type.getProperty(e)).getItemType().getProperties()) {
                    if (!(p instanceof DynamicCollectionProperty)) {
                        items.add(new String[]{e + "." + p.getName(), e + "." + p.getName(), null});
                    }
                }
                continue;
            }
            String[] w = s.split("\\s+");
            String expr = w[0];
            String alias = w.length >= 3 && "as".equalsIgnoreCase(w[w.length - 2]) ? w[w.length - 1] : w.length == 2 ? w[1] : expr;
            Matcher m = AGG.matcher(expr);
            items.add(new String[]{expr, alias, m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null});
        }
        return items;
    }

    private static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /** [path, "asc"|"desc", item as written in lower case] per order-by item. */
    private static List<String[]> orderItems(String orderBy, Map<String, String> aliasToExpr) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String name = w[0].toLowerCase(Locale.ROOT);
            String path = aliasToExpr.getOrDefault(name, w[0]);
            out.add(new String[]{path, w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc", name});
        }
        return out;
    }

    private static <T> Comparator<T> comparator(List<String[]> order, java.util.function.Function<T, DynamicObject> obj, Map<String, DynamicObject> fixed) {
        return (a, b) -> {
            for (String[] o : order) {
                Map<String, DynamicObject> ba = fixed != null ? fixed : bind((Object[]) a);
                Map<String, DynamicObject> bb = fixed != null ? fixed : bind((Object[]) b);
                int c = Conv.compare(read(obj.apply(a), o[0], ba), read(obj.apply(b), o[0], bb));
                if (c != 0) {
                    return "desc".equals(o[1]) ? -c : c;
                }
            }
            return 0;
        };
    }

    /** The entries (lower-case names, outer first) a path passes through. */
    private static List<String> entryChain(DynamicObjectType type, String expr) {
        Matcher m = AGG.matcher(expr);
        String path = m.matches() ? m.group(2).trim() : expr;
        List<String> chain = new ArrayList<>();
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = t.getProperty(seg);
            if (!(p instanceof DynamicCollectionProperty)) {
                break;
            }
            chain.add(seg.toLowerCase(Locale.ROOT));
            t = ((DynamicCollectionProperty) p).getItemType();
        }
        return chain;
    }

    /** The longest entry chain the filters' paths pass through. */
    private static List<String> filterChain(DynamicObjectType type, QFilter[] filters) {
        List<String> chain = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            for (String p : f == null ? Collections.<String>emptyList() : f.properties()) {
                List<String> c = entryChain(type, p);
                chain = c.size() > chain.size() ? c : chain;
            }
        }
        return chain;
    }

    private static List<Map<String, DynamicObject>> binds(DynamicObject r, List<String> chain) {
        List<Map<String, DynamicObject>> binds = new ArrayList<>();
        binds.add(new HashMap<>());
        for (int d = 0; d < chain.size(); d++) {
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : binds) {
                DynamicObject parent = d == 0 ? r : b.get(chain.get(d - 1));
                Object entry = parent == null ? null : parent.getStoredValues().get(chain.get(d));
                List<DynamicObject> rows = entry instanceof DynamicObjectCollection ? (DynamicObjectCollection) entry : Collections.emptyList();
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(chain.get(d), null);
                    next.add(nb);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> nb = new HashMap<>(b);
                    nb.put(chain.get(d), row);
                    next.add(nb);
                }
            }
            binds = next;
        }
        return binds;
    }
}
