// Stand-in helper (no platform counterpart): the value conversions the platform applies when
// data objects, query rows and filters are read the way callers read them.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;

public final class Conv {
    private Conv() {
    }

    /** A reference (DynamicObject) reads as its primary key. */
    public static Object key(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = key(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long toLong(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Boolean toBoolean(Object v) {
        v = key(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) v).atZone(ZoneId.systemDefault()).toInstant());
        }
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        String s = v.toString().trim();
        for (String f : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy-MM", "yyyyMMdd"}) {
            if (s.length() != f.replace("'", "").length()) {
                continue;
            }
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(s);
            } catch (ParseException ignored) {
                // next format
            }
        }
        return null;
    }

    /** Text as callers read it: dates as yyyy-MM-dd (with the time when it is not midnight). */
    public static String toString(Object v) {
        v = key(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    /** Converts a value to a field type of the metadata (see DynamicProperty). */
    public static Object toType(String fieldType, Object v) {
        if (v == null) {
            return null;
        }
        switch (fieldType) {
            case "decimal": return toBigDecimal(v);
            case "integer": { Long l = toLong(v); return l == null ? null : l.intValue(); }
            case "long": return toLong(v);
            case "boolean": return toBoolean(v);
            case "date": return toDate(v);
            case "text": case "combo": return v instanceof LocaleString ? v : toString(v);
            default: return v;
        }
    }

    /**
     * Compares two values as the store's filters and sorts do: numbers as numbers, dates as
     * dates, booleans as booleans, references by key, else as text (blank texts are equal: the
     * platform stores empty text as " "). Nulls sort first.
     */
    public static int compare(Object a, Object b) {
        a = key(a);
        b = key(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(toBoolean(a)), Boolean.TRUE.equals(toBoolean(b)));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        String x = toString(a);
        String y = toString(b);
        return x.isBlank() && y.isBlank() ? 0 : x.compareTo(y);
    }
}
