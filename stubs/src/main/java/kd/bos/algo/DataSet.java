// Stand-in for the platform's DataSet: a forward cursor over rows with named columns.
// Make one with `new DataSet(List<String> columns, List<Object[]> rows)` (the raw-SQL and ORM
// stand-ins do). groupBy(...).sum(...).finish() groups in first-seen order.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Conv;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int pos;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = new ArrayList<>(rows);
    }

    public List<String> getColumns() { return columns; }

    public boolean hasNext() { return pos < rows.size(); }

    public Row next() { return new Row(columns, rows.get(pos++)); }

    public Iterator<Row> iterator() { return this; }

    /** True when no rows are left. */
    public boolean isEmpty() { return !hasNext(); }

    /** How many of the remaining rows have the field set (distinct values if asked); consumes them. */
    public int count(String field, boolean distinct) {
        java.util.Set<Object> seen = new java.util.HashSet<>();
        int n = 0;
        while (hasNext()) {
            Object v = next().get(field);
            if (v != null && (!distinct || seen.add(v))) {
                n++;
            }
        }
        return n;
    }

    public DataSet copy() { return new DataSet(columns, rows.subList(pos, rows.size())); }

    public void close() {
        pos = rows.size();
    }

    public GroupbyDataSet groupBy(String[] groupFields) { return new GroupbyDataSet(groupFields); }

    /** The remaining rows grouped by some columns, with aggregates added by sum(...). */
    public class GroupbyDataSet {
        private final String[] keys;
        private final List<String> sums = new ArrayList<>();

        GroupbyDataSet(String[] keys) {
            this.keys = keys == null ? new String[0] : keys;
        }

        public GroupbyDataSet sum(String field) {
            sums.add(field);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
            while (hasNext()) {
                Row r = next();
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(r.get(k));
                }
                Object[] acc = groups.computeIfAbsent(key, x -> {
                    Object[] a = new Object[keys.length + sums.size()];
                    for (int i = 0; i < keys.length; i++) {
                        a[i] = key.get(i);
                    }
                    return a;
                });
                for (int i = 0; i < sums.size(); i++) {
                    BigDecimal v = Conv.toBigDecimal(r.get(sums.get(i)));
                    if (v != null) {
                        int j = keys.length + i;
                        acc[j] = acc[j] == null ? v : ((BigDecimal) acc[j]).add(v);
                    }
                }
            }
            List<String> cols = new ArrayList<>(List.of(keys));
            cols.addAll(sums);
            return new DataSet(cols, new ArrayList<>(groups.values()));
        }
    }
}
