/*
 * Derives taxable income from the adjustment, reduction and loss-recovery sheets (through
 * external) and from the investment-deduction rows 9-16. The second column copies the first on
 * every row. The class runs after the reduction and loss-recovery sheets because it reads their
 * stored values.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A100000-7 应纳税所得额 with 抵扣应纳税所得额 (A107030): row 0 = taxable income (row 1 income after
 * adjustments − 2 reductions − 3 losses recovered − 15 venture-capital deduction); rows 9-16 the
 * deduction of 70% (unless set) of qualifying equity investments, with the balance carried from last
 * year (row 12) and to next year (row 16). hjjecurrent repeats the amount.
 */
public class DkynssdeTZFormPlugin extends YearSheetEngine {

    /** The sheet's rows; row 0 comes first, so it is the first stored row of the period. */
    public static final List<String> itemTypes = Lists.newArrayList("0", "1", "2", "3", "4", "9", "10", "11", "12",
            "13", "14", "15", "16");

    public DkynssdeTZFormPlugin() {
        super("tccit_dg_a100000_7_sum", "tccit_dg_a100000_7_det", "zzqcurrent", "hjjecurrent");
        // Gives hjjecurrent the zzqcurrent value of the same row.
        String same = "{@zzqcurrent}";
        // Row 0 can be negative even though row 4 is floored. For example, rows 1, 2 and 3 of 100,
        // 150 and 0 give row 4 = 0 and therefore row 15 = 0, which leaves row 0 at −50.
        row("0", "{1}-{2}-{3}-{15}", same);                 // 应纳税所得额
        row("1", "{$nstzhsd}", same);                       // 纳税调整后所得
        row("2", "{$sdjm}", same);                          // 所得减免
        row("3", "{$mbks}", same);                          // 弥补以前年度亏损
        row("4", "max({1}-{2}-{3},0)", same);               // 可用于抵扣的应纳税所得额
        row("9", null, same);                               // 本年新增的符合条件的股权投资额
        // For example, with no rate entered, 0.7 is used.
        row("10", "if({#}>0,{#},0.7)", same).rate("10");    // 税收规定的抵扣率
        row("11", "{9}*{10}", same);                        // 本年新增的可抵扣的股权投资额
        row("12", null, same);                              // 以前年度结转的尚未抵扣的股权投资余额
        row("13", "{11}+{12}", same);                       // 本年可抵扣的股权投资额
        row("14", "{4}", same);                             // 本年可用于抵扣的应纳税所得额
        // For example, rows 1, 2 and 3 of 1,000,000, 100,000 and 200,000 give row 4 = 700,000. New
        // investment of 500,000 × 0.7 = 350,000 plus 100,000 carried in makes row 13 = 450,000.
        // Then row 15 = min(450,000, 700,000) = 450,000 and row 16 = 0.
        row("15", "min({13},{14})", same);                  // 本年实际抵扣应纳税所得额
        row("16", "{13}-{15}", same);                       // 结转以后年度抵扣的股权投资余额
        after(GetReduceFormPlugin.class, MbyqndksFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(4);
        ext.put("nstzhsd", sum(params, "tccit_dg_a100000_4_sum", "nstzhsd"));
        ext.put("sdjm", sum(params, "tccit_dg_a100000_4_sum", "sdjm"));
        // Reads row 2 of the loss-recovery sheet, which holds the losses actually recovered.
        ext.put("mbks", sumOf(params, "tccit_mbyqndks_sum", "amount", "2"));
        return ext;
    }
}
