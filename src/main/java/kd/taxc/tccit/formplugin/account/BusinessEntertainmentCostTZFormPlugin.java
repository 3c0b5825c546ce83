/*
 * Declares sheet B105015 as formula rows for entity tccit_ywzdf_tz_summary with detail
 * tccit_ywzdf_tz_det and field amount. Rows 003_02 and 003_05 are marked as rates. The sales
 * income is supplied by external under "income", and the sheet comes after the profit paper and
 * the sales plug-in.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;

/**
 * B105015 业务招待费: deductible = the smaller of 60% of the expense (row 003_02) and 5‰ of sales
 * income (row 003_05); the adjustment (row 004) is the expense less the deductible.
 */
public class BusinessEntertainmentCostTZFormPlugin extends YearSheetEngine {

    public BusinessEntertainmentCostTZFormPlugin() {
        super("tccit_ywzdf_tz_summary", "tccit_ywzdf_tz_det", "amount");
        row("001");                                            // 本年实际发生额（账载金额）
        row("002", "{$income}+{#}").etype("002", "ywzdf_sr");  // 销售（营业）收入
        row("003_01", "{001}");                                // 按发生额计算的基数
        // A zero or negative rate falls back to 0.6, and any positive entry is kept. Row 003_05
        // treats 0.005 the same way.
        row("003_02", "if({#}>0,{#},0.6)");                    // 发生额扣除比例
        row("003_03", "{003_01}*{003_02}");
        row("003_04", "{002}");                                // 按收入计算的基数
        row("003_05", "if({#}>0,{#},0.005)");                  // 收入扣除比例
        row("003_06", "{003_04}*{003_05}");
        // Take an expense of 100000 and an income of 10000000. 60% gives 60000 and 5‰ gives 50000,
        // so 50000 is deductible and row 004 is 50000.
        row("003", "min({003_03},{003_06})");                  // 税收金额
        row("004", "{001}-{003}");                             // 纳税调整金额
        rate("003_02", "003_05");
        after(A100000_1_DGFormPlugin.class, ThinkOfSellFormPlugin.class);
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(2);
        ext.put("income", salesIncome(params));
        return ext;
    }
}
