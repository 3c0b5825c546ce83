/*
 * Defines two fixed rows on YearSheetEngine. Each fetches zzje and sjfse from its own details,
 * copies sjfse into ssje and derives nstzje; wages reads row 1's ssje from tccit_salary_summary.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105014-1 工资薪金 (A105050 rows 1-2): book amount, amount actually paid, tax amount (the amount
 * paid) and the adjustment (book less tax). Row 1's tax amount is the base of the staff-cost limits.
 */
public class SalaryTZFormPlugin extends YearSheetEngine {

    public SalaryTZFormPlugin() {
        super("tccit_salary_summary", "tccit_salary_det", "zzje", "sjfse", "ssje", "nstzje");
        row("1", null, null, "{@sjfse}", "{@zzje}-{@ssje}");   // 一、工资薪金支出
        row("2", null, null, "{@sjfse}", "{@zzje}-{@ssje}");   // 其中：股权激励
    }
}
