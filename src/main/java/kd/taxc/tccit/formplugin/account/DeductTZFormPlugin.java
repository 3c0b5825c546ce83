/*
 * Registers one row per wage-based item. The first two columns are entered, and the rate, tax and
 * adjustment columns are derived from them and from the wage total that external supplies.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * B105014-2 按工资总额比例扣除的项目: trade-union funds (2%), staff welfare (14%), supplementary
 * pension and medical insurance (5% each) and party work funds (1%). Tax amount = the smaller of the
 * amount paid and wages × rate (rate column, statutory unless set); adjustment = book less tax.
 */
public class DeductTZFormPlugin extends YearSheetEngine {

    public DeductTZFormPlugin() {
        super("tccit_deduct_summary", "tccit_deduct_det", "zzje", "sjfse", "rate", "ssje", "nstzje");
        limit("gonghui", "0.02");   // 工会经费
        limit("zhigong", "0.14");   // 职工福利费
        limit("yanglao", "0.05");   // 补充养老保险
        limit("yiliao", "0.05");    // 补充医疗保险
        limit("dangfei", "0.01");   // 党组织工作经费
        // Lists rate as a rate column.
        rate("rate");
        after(SalaryTZFormPlugin.class);
    }

    private void limit(String type, String statutoryRate) {
        // Columns zzje and sjfse have no formula. For example, with wages of 1,000,000, 150,000
        // paid for zhigong, no rate set and a book amount of 150,000, the rate is 0.14 and the
        // limit is 140,000. The tax amount is then min(150,000, 140,000) = 140,000, so the
        // adjustment is 10,000.
        row(type, null, null, "if({#}>0,{#}," + statutoryRate + ")", "min({@sjfse},{$wages}*{@rate})", "{@zzje}-{@ssje}");
    }

    @Override
    protected Map<String, BigDecimal> external(Map<String, Object> params) {
        Map<String, BigDecimal> ext = new HashMap<>(2);
        ext.put("wages", wages(params));
        return ext;
    }
}
