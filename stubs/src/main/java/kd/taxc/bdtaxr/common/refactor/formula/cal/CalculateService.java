// Stand-in for the tax base module's CalculateService: evaluates an arithmetic formula exactly.
package kd.taxc.bdtaxr.common.refactor.formula.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalculateService {

    /**
     * Evaluates + - * / with parentheses and signed operands ("5--3" is 8) in BigDecimal; a
     * quotient keeps 10 decimals. The result is the plain string of the value.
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

        Parser(String s) {
            this.s = s;
        }

        BigDecimal expr() {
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
                v = op == '*' ? v.multiply(r) : v.divide(r, 10, RoundingMode.HALF_UP).stripTrailingZeros();
            }
            return v;
        }

        BigDecimal factor() {
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
                return s.charAt(pos++) == '-' ? factor().negate() : factor();
            }
            if (pos < s.length() && s.charAt(pos) == '(') {
                pos++;
                BigDecimal v = expr();
                pos++; // ')'
                return v;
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
