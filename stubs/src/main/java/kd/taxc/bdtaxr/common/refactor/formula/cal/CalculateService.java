// Stand-in for the tax base module's CalculateService: evaluates an arithmetic formula exactly.
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculateService {

    /**
     * Evaluates + - * / with parentheses and signed operands ("5--3" is 8) in BigDecimal, the
     * comparisons == != > >= < <= and || && (1 or 0) and max, min, if(cond, a, b); a quotient keeps
     * 10 decimals. The result is the plain string of the value.
     */
    private static final Pattern KEY = Pattern.compile("\\{([^}]+)}");

    /** Evaluates a formula whose operands are {key} references to the map (a missing key is 0). */
    public static BigDecimal calculateExpress(String formula, Map<String, BigDecimal> values) {
        Matcher m = KEY.matcher(formula);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            BigDecimal v = values.get(m.group(1));
            m.appendReplacement(sb, "(" + (v == null ? BigDecimal.ZERO : v).toPlainString() + ")");
        }
        m.appendTail(sb);
        return new BigDecimal(calculate(sb.toString()));
    }

    public static String calculate(String formula) {
        Parser p = new Parser(formula.replace(" ", ""));
        BigDecimal v = p.expr();
        if (p.pos != p.s.length()) {
            throw new IllegalArgumentException("bad formula: " + formula);
        }
        return v.toPlainString();
    }

    private static final class Parser {
        final String s;
        int pos;
        /** Above 0 while the branch of an if() that is not taken is read: its division by 0 is not an error. */
        int skip;

        Parser(String s) {
            this.s = s;
        }

        private boolean eat(String op) {
            if (s.startsWith(op, pos)) {
                pos += op.length();
                return true;
            }
            return false;
        }

        private static BigDecimal bool(boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }

        /** Or-expression: a || b (and a && b) give 1 or 0; comparisons likewise. */
        BigDecimal expr() {
            BigDecimal v = and();
            while (eat("||")) {
                BigDecimal r = and();
                v = bool(v.signum() != 0 || r.signum() != 0);
            }
            return v;
        }

        BigDecimal and() {
            BigDecimal v = cmp();
            while (eat("&&")) {
                BigDecimal r = cmp();
                v = bool(v.signum() != 0 && r.signum() != 0);
            }
            return v;
        }

        BigDecimal cmp() {
            BigDecimal v = sum();
            for (String op : new String[]{"==", "!=", ">=", "<=", ">", "<"}) {
                if (eat(op)) {
                    int c = v.compareTo(sum());
                    return bool("==".equals(op) ? c == 0 : "!=".equals(op) ? c != 0 : ">=".equals(op) ? c >= 0
                            : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c < 0);
                }
            }
            return v;
        }

        BigDecimal sum() {
            BigDecimal v = term();
            while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
                char op = s.charAt(pos++);
                BigDecimal r = term();
                v = op == '+' ? v.add(r) : v.subtract(r);
            }
            return v;
        }

        BigDecimal term() {
            BigDecimal v = factor();
            while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
                char op = s.charAt(pos++);
                BigDecimal r = factor();
                v = op == '*' ? v.multiply(r) : skip > 0 && r.signum() == 0 ? BigDecimal.ZERO
                        : v.divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return v;
        }

        /** Numbers, signs, parentheses and the functions max(a,b,...), min(a,b,...), if(c,a,b). */
        BigDecimal factor() {
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                return s.charAt(pos++) == '-' ? factor().negate() : factor();
            }
            if (eat("(")) {
                BigDecimal v = expr();
                eat(")");
                return v;
            }
            for (String fn : new String[]{"max(", "min(", "if("}) {
                if (eat(fn)) {
                    java.util.List<BigDecimal> args = new java.util.ArrayList<>();
                    do {
                        // if(c, a, b): the branch not taken is read but not taken into account
                        boolean untaken = "if(".equals(fn) && args.size() > 0 && (args.get(0).signum() == 0) == (args.size() == 1);
                        skip += untaken ? 1 : 0;
                        args.add(expr());
                        skip -= untaken ? 1 : 0;
                    } while (eat(","));
                    eat(")");
                    if ("if(".equals(fn)) {
                        return args.get(0).signum() != 0 ? args.get(1) : args.get(2);
                    }
                    return "max(".equals(fn) ? java.util.Collections.max(args) : java.util.Collections.min(args);
                }
            }
            int start = pos;
            while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("bad formula at " + start + ": " + s);
            }
            return new BigDecimal(s.substring(start, pos));
        }
    }
}
