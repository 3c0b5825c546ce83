/*
 * Computes the education-expense limit from the wage total that external supplies, and carries any
 * excess forward.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * B105014-3 按税收规定比例扣除的职工教育经费: limit = wages × rate (kcbl, 8% unless set); tax amount
 * = the smaller of the amount paid plus last years' carry-forward and the limit; the rest carries on.
 */
public class EduLimitTZFormPlugin extends YearSheetEngine {

    public EduLimitTZFormPlugin() {
        super("tccit_b105014_3_summary", "tccit_b105014_3_det", "amount");
        row("zzje");                                   // 账载金额
        row("sjfse");                                  // 实际发生额
        row("gzxjze", "{$wages}+{#}");                 // 工资薪金总额
        // For example, with no rate entered, 0.08 is used.
        row("kcbl", "if({#}>0,{#},0.08)").rate("kcbl"); // 税收规定扣除率
        row("kcxe", "{gzxjze}*{kcbl}");                // 扣除限额
        row("yqjz");                                   // 以前年度累计结转扣除额
        // For example, wages of 2,000,000 give a limit of 160,000. With 150,000 paid and 30,000
        // carried in, the tax amount is min(180,000, 160,000) = 160,000. A book amount of 150,000
        // then gives an adjustment of −10,000.
        row("ssje", "min({sjfse}+{yqjz},{kcxe})");     // 税收金额
        row("nstzje", "{zzje}-{ssje}");                // 纳税调整金额
        // In the same example, 150,000 + 30,000 − 160,000 = 20,000 is carried forward.
        row("ljjz", "{sjfse}+{yqjz}-{ssje}");          // 累计结转以后年度扣除额
        after(SalaryTZFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(2);
        ext.put("wages", wages(params));
        return ext;
    }
}
