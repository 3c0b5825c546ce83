// Stand-in for the platform's Row: one row of a DataSet; columns are looked up by name
// case-insensitively (raw SQL gives upper-case names) or by index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.Conv;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    private int index(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("no column " + name.toLowerCase(Locale.ROOT) + " in " + columns);
    }

    public Object get(int index) { return values[index]; }

    public Object get(String name) { return values[index(name)]; }

    public String getString(String name) { return Conv.toString(get(name)); }

    public Long getLong(String name) { return Conv.toLong(get(name)); }

    public Integer getInteger(String name) {
        Long v = getLong(name);
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) { return Conv.toBigDecimal(get(name)); }

    public Boolean getBoolean(String name) { return Conv.toBoolean(get(name)); }

    public Date getDate(String name) { return Conv.toDate(get(name)); }

    public String toString() { return java.util.Arrays.toString(values); }
}
