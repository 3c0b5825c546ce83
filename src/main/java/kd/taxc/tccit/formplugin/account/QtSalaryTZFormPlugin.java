/*
 * Defines a one-row sheet on YearSheetEngine: zzje and sjfse are the row's fetched detail amounts,
 * ssje copies sjfse and nstzje is derived from them.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105035 其他职工薪酬 (A105050 row 12): book amount, amount actually paid, tax amount (the amount
 * paid) and the adjustment (book less tax).
 */
public class QtSalaryTZFormPlugin extends YearSheetEngine {

    public QtSalaryTZFormPlugin() {
        super("tccit_qt_salary_summary", "tccit_qt_salary_det", "zzje", "sjfse", "ssje", "nstzje");
        row("1", null, null, "{@sjfse}", "{@zzje}-{@ssje}");
    }
}
