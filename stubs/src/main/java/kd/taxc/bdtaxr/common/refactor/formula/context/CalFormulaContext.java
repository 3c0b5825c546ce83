// Stand-in for the tax base module's CalFormulaContext: evaluates cell formulas. {Q[cell]} is a
// cell value (a cell that has a formula of its own is evaluated first), {P[name]} a business
// parameter, {C[x]} a constant; a reference inside quotes is text, otherwise a number (blank = 0).
// Operators: + - * / (10 decimals), == != > >= < <= (numbers if both sides are numbers, else
// text), && ||, parentheses; functions if(c, a, b), MAX, MIN, $(Math).abs. Results are plain
// numbers (no trailing zeros, or the cell's scale), text, or true/false.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.TypesContainer;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class CalFormulaContext {
    private static final Pattern REF = Pattern.compile("\\{([QPC])\\[(.*?)]}");
    private Map<String, String> data = new HashMap<>();
    private Map<String, String> params = new HashMap<>();
    private Map<String, FormulaVo> formulas = new HashMap<>();
    private final Set<String> running = new HashSet<>();
    private final Set<String> done = new HashSet<>();

    public Map<String, String> getData() { return data; }

    public void setData(Map<String, String> data) { this.data = data; }

    /** Evaluates every formula into data (by formula key); returns data. */
    public Map<String, String> calcUnknownKeys(Map<String, String> data, Map<String, String> params,
            Map<String, FormulaVo> formulas, Map<String, EntityField> typeMap) {
        this.data = data;
        this.params = params == null ? new HashMap<>() : params;
        this.formulas = formulas;
        done.clear();
        for (String key : formulas.keySet()) {
            value(key, typeMap);
        }
        return data;
    }

    /** The formula runtime meeting a custom plug-in: runs it on the report's values. */
    public static Map<String, Object> callCodePlugin(String pluginClass, Map<String, String> data, Map<String, Object> params) {
        AbstractCodeGetValueBasePlugin plugin = TypesContainer.createInstance(pluginClass);
        CalFormulaContext context = new CalFormulaContext();
        context.setData(data);
        plugin.setContext(context);
        Map<String, Object> result = new HashMap<>();
        result.put("value", plugin.query(params));
        result.put("params", params);
        return result;
    }

    private String value(String key, Map<String, EntityField> typeMap) {
        FormulaVo f = formulas.get(key);
        if (f == null || done.contains(key) || !running.add(key)) {
            return data.get(key);
        }
        try {
            Object v = eval(f.getFormula() == null ? "" : f.getFormula(), typeMap);
            String s = text(v, typeMap == null ? null : typeMap.get(key));
            data.put(key, s);
            done.add(key);
            return s;
        } finally {
            running.remove(key);
        }
    }

    private Object eval(String formula, Map<String, EntityField> typeMap) {
        if (formula.trim().isEmpty()) {
            return "";
        }
        Matcher m = REF.matcher(formula.replace("$(Math).abs", "abs"));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = "Q".equals(m.group(1)) ? value(m.group(2), typeMap) : "P".equals(m.group(1)) ? params.get(m.group(2)) : m.group(2);
            v = v == null ? "" : v;
            boolean quoted = m.start() > 0 && formula.replace("$(Math).abs", "abs").charAt(m.start() - 1) == '\'';
            m.appendReplacement(sb, Matcher.quoteReplacement(quoted ? v : v.isEmpty() || num(v) == null ? "0" : v));
        }
        m.appendTail(sb);
        Parser p = new Parser(sb.toString());
        Object v = p.or();
        p.skip();
        if (p.pos != p.s.length()) {
            throw new IllegalArgumentException("bad formula: " + formula);
        }
        return v;
    }

    private static String text(Object v, EntityField type) {
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            return type != null && type.getScale() != null ? d.setScale(type.getScale(), RoundingMode.HALF_UP).toPlainString()
                    : d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        try {
            return new BigDecimal(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean truth(Object v) {
        BigDecimal n = num(v);
        return v instanceof Boolean ? (Boolean) v : n != null ? n.signum() != 0 : "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static BigDecimal n(Object v) {
        BigDecimal d = num(v);
        return d == null ? BigDecimal.ZERO : d;
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) { this.s = s; }

        void skip() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String t) {
            skip();
            if (s.startsWith(t, pos)) {
                pos += t.length();
                return true;
            }
            return false;
        }

        Object or() {
            Object v = and();
            while (eat("||")) {
                Object r = and();
                v = truth(v) || truth(r);
            }
            return v;
        }

        Object and() {
            Object v = cmp();
            while (eat("&&")) {
                Object r = cmp();
                v = truth(v) && truth(r);
            }
            return v;
        }

        Object cmp() {
            Object v = add();
            for (String op : new String[] {"==", "!=", ">=", "<=", ">", "<"}) {
                if (eat(op)) {
                    Object r = add();
                    BigDecimal a = num(v), b = num(r);
                    int c = a != null && b != null ? a.compareTo(b) : String.valueOf(v).compareTo(String.valueOf(r));
                    switch (op) {
                        case "==": return c == 0;
                        case "!=": return c != 0;
                        case ">=": return c >= 0;
                        case "<=": return c <= 0;
                        case ">": return c > 0;
                        default: return c < 0;
                    }
                }
            }
            return v;
        }

        Object add() {
            Object v = mul();
            while (true) {
                if (eat("+")) {
                    v = n(v).add(n(mul()));
                } else if (eat("-")) {
                    v = n(v).subtract(n(mul()));
                } else {
                    return v;
                }
            }
        }

        Object mul() {
            Object v = unary();
            while (true) {
                if (eat("*")) {
                    v = n(v).multiply(n(unary()));
                } else if (eat("/")) {
                    BigDecimal d = n(unary());
                    v = d.signum() == 0 ? BigDecimal.ZERO : n(v).divide(d, 10, RoundingMode.HALF_UP);
                } else {
                    return v;
                }
            }
        }

        Object unary() {
            if (eat("-")) {
                return n(unary()).negate();
            }
            return primary();
        }

        Object primary() {
            skip();
            if (eat("(")) {
                Object v = or();
                eat(")");
                return v;
            }
            if (pos < s.length() && s.charAt(pos) == '\'') {
                int end = s.indexOf('\'', pos + 1);
                String t = s.substring(pos + 1, end);
                pos = end + 1;
                return t;
            }
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.' || s.charAt(pos) == '_')) {
                pos++;
            }
            String word = s.substring(start, pos);
            if (eat("(")) {
                List<Object> args = new ArrayList<>();
                if (!eat(")")) {
                    do {
                        args.add(or());
                    } while (eat(","));
                    eat(")");
                }
                switch (word.toLowerCase()) {
                    case "if": return truth(args.get(0)) ? args.get(1) : args.get(2);
                    case "max": return args.stream().map(CalFormulaContext::n).reduce(BigDecimal::max).orElse(BigDecimal.ZERO);
                    case "min": return args.stream().map(CalFormulaContext::n).reduce(BigDecimal::min).orElse(BigDecimal.ZERO);
                    case "abs": return n(args.get(0)).abs();
                    default: throw new IllegalArgumentException("unknown function " + word);
                }
            }
            if (word.isEmpty()) {
                throw new IllegalArgumentException("bad formula at " + pos + ": " + s);
            }
            BigDecimal d = num(word);
            return d != null ? d : "true".equalsIgnoreCase(word) ? (Object) Boolean.TRUE : "false".equalsIgnoreCase(word) ? (Object) Boolean.FALSE : word;
        }
    }
}
