/*
 * Builds the income rows, with row 7 from the A100000-1 sheet and row 29 from the taxable income
 * of the A100000-7 sheet. Both are read in external, which is why those plugins run first.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

/**
 * A301010200 高新技术企业优惠情况 (A107041 income part): high-tech income (3 = 4 + 5), total income
 * (6 = 7 − 8), their ratio (9) and the tax reduced by the 15% rate (29 = taxable income × 10%,
 * for an org with a high-tech account for the year; read by A109011 row 4.2.a).
 */
public class HighTechFormPlugin extends YearSheetEngine {

    public HighTechFormPlugin() {
        super("tccit_dg_a301010200_sum", "tccit_dg_a301010200_det", "amount");
        row("3", "{4}+{5}");                         // 本年高新技术产品（服务）收入
        row("4");                                    // 其中：产品（服务）收入
        row("5");                                    // 技术性收入
        row("6", "{7}-{8}");                         // 本年企业总收入
        row("7", "{$income}+{#}");                   // 其中：收入总额
        row("8");                                    // 不征税收入
        // When total income is zero or negative, the ratio is set to 0 instead of dividing.
        row("9", "if({6}>0,{3}/{6},0)").rate("9");   // 高新技术产品（服务）收入占比
        row("29", "{$reduce}+{#}");                  // 减免税额
        after(A100000_1_DGFormPlugin.class, DkynssdeTZFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(4);
        // Adds rows 001 and 002_01 of the amount column.
        ext.put("income", sumOf(params, "tccit_dg_a100000_1_sum", "amount", "001", "002_01"));
        boolean account = QueryServiceHelper.exists("tccit_high_tech_account", new QFilter[]{
                new QFilter("org", QCP.equals, orgid(params)), new QFilter("year", QCP.equals, start(params))});
        // Negative taxable income is floored at zero, so the reduction is never negative.
        BigDecimal taxable = sumOf(params, "tccit_dg_a100000_7_sum", "zzqcurrent", "0").max(BigDecimal.ZERO);
        // For example, taxable income of 1,234,567.89 gives 123,456.789, which is rounded half-up
        // to 123,456.79. Without a high-tech account the reduction is zero.
        ext.put("reduce", account ? taxable.multiply(new BigDecimal("0.10")).setScale(2, RoundingMode.HALF_UP) : BigDecimal.ZERO);
        return ext;
    }
}
