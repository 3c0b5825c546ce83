/*
 * Registers nine rows that use the same formulas.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105029 投资收益 (A105030 rows 1-9 by kind of investment): holding income (book, tax) and disposal
 * (book and tax proceeds, carrying amount, tax base); adjustment = holding difference plus the
 * difference of tax and book disposal gains. No total row is stored: A105000-9 sums the rows.
 */
public class InvestProfitTZFormPlugin extends YearSheetEngine {

    public InvestProfitTZFormPlugin() {
        super("tccit_invest_profit_sum", "tccit_invest_profit_det", "cyzzje", "cyssje", "cytzje", "czkjsr", "czsssr",
                "czzmjz", "czjsjc", "czkjsd", "czsssd", "cztzje", "nstzje");
        for (int i = 1; i <= 9; i++) {
            // Formulas follow column order. cytzje = cyssje − cyzzje; czkjsd = czkjsr − czzmjz;
            // czsssd = czsssr − czjsjc; cztzje = czsssd − czkjsd; nstzje = cytzje + cztzje. For
            // example, with both proceeds at 1,000, a carrying amount of 600 and a tax base of
            // 700, cztzje is 300 − 400 = −100.
            row(String.valueOf(i), null, null, "{@cyssje}-{@cyzzje}", null, null, null, null,
                    "{@czkjsr}-{@czzmjz}", "{@czsssr}-{@czjsjc}", "{@czsssd}-{@czkjsd}", "{@cytzje}+{@cztzje}");
        }
    }
}
