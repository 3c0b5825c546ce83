/*
 * Registers a preference tree in the constructor. Every row goes through add, which records its
 * code in codes in registration order. After the inherited build, each row's position in that list
 * becomes its tree id, and its parent is the row whose code comes before the last dot. external
 * supplies the small-enterprise and high-tech amounts that rows 4.1 and 4.2.a add. build also
 * flags which of groups 4.1-4.6 equals row 4.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A109011 减免所得税优惠 (A107040) as a tree (mypkid/myparentid): the reductions of each item from the
 * details (item number = its JMSE code where the report knows it); 4.1 adds the small and micro
 * reduction (A109011-1) and 4.2.a the high-tech reduction (A301010200 row 29); groups 4.2-4.6 add up
 * their items; row 4 is the one usable preference, the largest of 4.1-4.6 (canuse true); row 5 is
 * deducted and row 6 (6.1-6.3) added by A100000-3 row 4; 6.6 holds the ethnic-autonomy ratio.
 */
public class DeductPreferentialSummaryPlugin extends YearSheetEngine {

    /**
     * The order of this list decides ties. If two groups equal the maximum, the one listed first
     * is marked usable.
     */
    private static final List<String> USABLE = Arrays.asList("4.1", "4.2", "4.3", "4.4", "4.5", "4.6");
    /**
     * A row's mypkid is its index in this list plus one. A parent is always added before its
     * children, so it gets the lower id.
     */
    private final List<String> codes = new ArrayList<>();

    public DeductPreferentialSummaryPlugin() {
        super("tccit_setz_jmyhhz_summary", "tccit_setz_jmyhhz_detail", "amountorratio");
        // Produces max({4.1},{4.2},{4.3},{4.4},{4.5},{4.6}).
        add("4", "max(" + String.join(",", USABLE.stream().map(u -> "{" + u + "}").toArray(String[]::new)) + ")");
        add("4.1", "{$small}+{#}");
        item("4.1", "JMSE00100");
        group("4.2", "a", "b");
        // The group call above already put 4.2.a into codes. This call registers the row through
        // row directly, so its tree id is unchanged.
        row("4.2.a", "{$hightech}+{#}");
        group("4.3", "a", "b");
        group("4.4", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u");
        group("4.5", "a", "b", "c", "d", "e", "f", "g");
        group("4.6", "a", "b", "c");
        add("5", null);
        // Row 6 is added before 6.1-6.3, so its id is lower than its children's ids.
        add("6", plus("6.1", "6.2", "6.3"));
        add("6.1", null);
        add("6.2", null);
        add("6.3", null);
        add("6.6", null);
        rate("6.6");
        // Each pair links a row to detail item JMSE plus the suffix; for example, 4.2.a links to
        // JMSE00201. Leaves not listed here, such as 4.4.a, get no item link from this table.
        String[][] jmse = {{"4.2.a", "00201"}, {"4.2.b", "00202"}, {"4.3.a", "00401"}, {"4.3.b", "00402"}, {"4.4.t", "00501"},
                {"4.6.a", "00502"}, {"4.6.b", "00503"}, {"4.4.u", "00504"}, {"4.4.h", "00301"}, {"4.4.g", "00302"},
                {"4.4.e", "00303"}, {"4.4.k", "00305"}, {"4.4.s", "00306"}, {"4.4.r", "00307"}, {"4.4.p", "00308"},
                {"4.4.n", "00310"}, {"4.4.b", "00311"}, {"4.4.c", "00312"}, {"4.4.f", "00315"}, {"5", "00801"},
                {"6.1", "00901"}, {"6.2", "00902"}, {"6.3", "01001"}, {"6.6", "01101"}, {"4.6.c", "00701"}};
        for (String[] j : jmse) {
            item(j[0], "JMSE" + j[1]);
        }
        after(SmallEnterprisesTZFormPlugin.class, HighTechFormPlugin.class);
    }

    private void add(String code, String formula) {
        codes.add(code);
        row(code, formula);
    }

    /**
     * For example, group("4.3", "a", "b") adds 4.3 as plus("4.3.a", "4.3.b") and then adds 4.3.a
     * and 4.3.b with no formula. Each child's code starts with its parent's code followed by a
     * dot, which is the pattern build uses to find parents.
     */
    private void group(String code, String... leaves) {
        String[] children = Arrays.stream(leaves).map(l -> code + "." + l).toArray(String[]::new);
        add(code, plus(children));
        Arrays.stream(children).forEach(c -> add(c, null));
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        // The small and hightech keys are the names that the {$small} and {$hightech} formulas
        // read.
        Map<String, BigDecimal> ext = new HashMap<>(4);
        ext.put("small", sum(params, "tccit_small_summary", "smalldeductamount"));
        ext.put("hightech", sumOf(params, "tccit_dg_a301010200_sum", "amount", "29"));
        return ext;
    }

    @Override
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection rows = super.build(params);
        Map<String, DynamicObject> byCode = new HashMap<>(64);
        rows.forEach(r -> byCode.put(r.getString("itemtype"), r));
        // When no rows are built, best is zero, so no group is chosen.
        BigDecimal best = byCode.isEmpty() ? BigDecimal.ZERO : byCode.get("4").getBigDecimal("amountorratio");
        // chosen is the first usable group equal to row 4, and only when row 4 is above zero. For
        // example, if row 4, 4.2 and 4.5 are all 500, then 4.2 is chosen. If row 4 is zero or
        // negative, chosen is null and every usable row gets "false".
        String chosen = USABLE.stream().filter(u -> best.signum() > 0 && best.compareTo(byCode.get(u).getBigDecimal("amountorratio")) == 0)
                .findFirst().orElse(null);
        for (DynamicObject r : rows) {
            String code = r.getString("itemtype");
            // A code that is not in codes gives indexOf −1, so mypkid becomes 0.
            r.set("mypkid", codes.indexOf(code) + 1);
            // For example, 4.4.k gets the id of 4.4 as its parent. Codes without a dot, such as 4
            // or 6, get parent 0, which makes them roots.
            r.set("myparentid", code.contains(".") ? codes.indexOf(code.substring(0, code.lastIndexOf('.'))) + 1 : 0);
            if (USABLE.contains(code)) {
                r.set("canuse", String.valueOf(code.equals(chosen)));
            }
        }
        return rows;
    }
}
