// Stand-in for the platform's QFilter: a condition `property cp value` on a (dotted) property
// path, with nested conditions joined by and/or. `and`/`or` change this filter in place and
// return it; nested conditions are applied left to right: a.and(b).or(c) is (a and b) or c.
// Operators: = != <> > >= < <= in, not in, like, not like, ftlike, is null, is not null
// (`is null` also matches blank text: an unset text field reads as "").
// A path through an entry matches when any entry row matches, unless the query binds the row.
// Values compare as kd.bos.dataentity.entity.Conv.compare does (references by id).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {
    private String property;
    private String cp;
    private Object value;
    private Boolean constant;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public QFilter and(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"and", f});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) { return and(new QFilter(property, cp, value)); }

    public QFilter or(QFilter f) {
        if (f != null) {
            nests.add(new Object[]{"or", f});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) { return or(new QFilter(property, cp, value)); }

    public QFilter[] toArray() { return new QFilter[]{this}; }

    public static QFilter isNull(String property) { return new QFilter(property, QCP.is_null, null); }

    public static QFilter like(String property, String value) { return new QFilter(property, QCP.like, value); }

    /** True when the object passes this filter (entry rows fixed by `bind`, lower-case names). */
    public boolean test(DynamicObject o, Map<String, DynamicObject> bind) {
        // The filter is evaluated here in memory against a DynamicObject. The platform's QFilter
        // is turned into SQL by the ORM and run by the database, so the results can differ
        // wherever the database's own rules on text, case or nulls apply.
        boolean r = constant != null ? constant : leaf(o, bind);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(o, bind) : r || f.test(o, bind);
        }
        return r;
    }

    public boolean test(DynamicObject o) { return test(o, Collections.emptyMap()); }

    /** True when the object passes every filter of the array (nulls skipped). */
    public static boolean testAll(QFilter[] filters, DynamicObject o, Map<String, DynamicObject> bind) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, bind)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean leaf(DynamicObject o, Map<String, DynamicObject> bind) {
        List<Object> vals = DynamicObject.readPath(o, property, bind);
        if (vals.isEmpty()) {
            vals = Collections.singletonList(null);
        }
        for (Object v : vals) {
            if (match(Conv.key(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        boolean isNull = v == null || ("is null".equals(cp) || "is not null".equals(cp)) && v instanceof String && ((String) v).trim().isEmpty();
        switch (cp) {
            case "=":
                return value instanceof Collection || (value != null && value.getClass().isArray()) ? in(v) : value == null ? isNull : !isNull && Conv.compare(v, value) == 0;
            case "!=":
            case "<>":
                return value == null ? !isNull : isNull || Conv.compare(v, value) != 0;
            case ">":
                return !isNull && value != null && Conv.compare(v, value) > 0;
            case ">=":
                return !isNull && value != null && Conv.compare(v, value) >= 0;
            case "<":
                return !isNull && value != null && Conv.compare(v, value) < 0;
            case "<=":
                return !isNull && value != null && Conv.compare(v, value) <= 0;
            case "in":
                return !isNull && in(v);
            case "not in":
                return isNull || !in(v);
            case "like":
            case "ftlike":
                return !isNull && likeMatch(Conv.toString(v), "ftlike".equals(cp) ? "%" + value + "%" : String.valueOf(value));
            case "not like":
                return isNull || !likeMatch(Conv.toString(v), String.valueOf(value));
            case "is null":
                return isNull;
            case "is not null":
                return !isNull;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private boolean in(Object v) {
        for (Object x : values(value)) {
            if (Conv.compare(v, Conv.key(x)) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object value) {
        List<Object> l = new ArrayList<>();
        if (value instanceof Collection) {
            l.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
        } else if (value != null) {
            l.add(value);
        }
        return l;
    }

    /**
     * The pattern is matched as a case-sensitive regular expression. With the platform's QFilter,
     * like is evaluated by the database, and its collation decides whether case matters.
     */
    private static boolean likeMatch(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    // ---- QFilter.of: "a = ? and (b > 1 or c in (?, ?)) and d is not null" ----

    private static final Pattern TOKEN = Pattern.compile("\\s*(>=|<=|!=|<>|=|>|<|\\(|\\)|,|\\?|'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|[A-Za-z_][\\w.]*)");

    /** A filter from an expression with `?` parameters, filled in order from `params`. */
    public static QFilter of(String expr, Object... params) {
        List<String> toks = new ArrayList<>();
        Matcher m = TOKEN.matcher(expr);
        int pos = 0;
        while (pos < expr.length() && m.find(pos) && m.start() == pos) {
            toks.add(m.group(1));
            pos = m.end();
        }
        if (!expr.substring(pos).trim().isEmpty()) {
            throw new IllegalArgumentException("QFilter.of cannot read: " + expr);
        }
        Parser p = new Parser(toks, params == null ? new Object[0] : params);
        QFilter f = p.or();
        if (p.i != toks.size()) {
            throw new IllegalArgumentException("QFilter.of cannot read: " + expr);
        }
        return f;
    }

    private static final class Parser {
        final List<String> t;
        final Object[] params;
        int i;
        int param;

        Parser(List<String> t, Object[] params) {
            this.t = t;
            this.params = params;
        }

        boolean kw(String k) {
            if (i < t.size() && t.get(i).equalsIgnoreCase(k)) {
                i++;
                return true;
            }
            return false;
        }

        QFilter or() {
            QFilter f = and();
            while (kw("or")) {
                f.or(and());
            }
            return f;
        }

        QFilter and() {
            QFilter f = term();
            while (kw("and")) {
                f.and(term());
            }
            return f;
        }

        QFilter term() {
            if (kw("(")) {
                QFilter f = or();
                kw(")");
                return f;
            }
            String lhs = t.get(i++);
            boolean ident = Character.isLetter(lhs.charAt(0)) || lhs.charAt(0) == '_';
            String op;
            Object rhs = null;
            if (kw("is")) {
                op = kw("not") ? QCP.is_notnull : QCP.is_null;
                kw("null");
            } else {
                boolean not = kw("not");
                op = t.get(i++).toLowerCase(Locale.ROOT);
                if (not) {
                    op = "not " + op;
                }
                if (op.endsWith("in") && kw("(")) {
                    List<Object> l = new ArrayList<>();
                    while (!kw(")")) {
                        if (!kw(",")) {
                            l.add(operand(t.get(i++)));
                        }
                    }
                    rhs = l.size() == 1 && (l.get(0) instanceof Collection || l.get(0) != null && l.get(0).getClass().isArray()) ? l.get(0) : l;
                } else {
                    rhs = operand(t.get(i++));
                }
            }
            if (!ident) {
                QFilter c = new QFilter("1", op, rhs);
                return c.withConstant(c.match(operand(lhs)));
            }
            return new QFilter(lhs, op, rhs);
        }

        Object operand(String tok) {
            if ("?".equals(tok)) {
                return params[param++];
            }
            if (tok.startsWith("'")) {
                return tok.substring(1, tok.length() - 1).replace("''", "'");
            }
            if (Character.isDigit(tok.charAt(0)) || tok.charAt(0) == '-') {
                return tok.contains(".") ? new java.math.BigDecimal(tok) : (Object) Long.parseLong(tok);
            }
            return "null".equalsIgnoreCase(tok) ? null : tok;
        }
    }

    private QFilter withConstant(boolean b) {
        this.constant = b;
        return this;
    }

    /** The property paths this filter and its nested filters test. */
    List<String> properties() {
        List<String> l = new ArrayList<>();
        if (constant == null && property != null) {
            l.add(property);
        }
        nests.forEach(n -> l.addAll(((QFilter) n[1]).properties()));
        return l;
    }

    public String toString() {
        StringBuilder s = new StringBuilder(constant != null ? String.valueOf(constant) : property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        for (Object[] n : nests) {
            s.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return s.toString();
    }
}
