/*
 * Keeps four amount rows; the tax row mirrors the amount paid.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105014-4 按税收规定全额扣除的职工培训费用: tax amount = the amount paid; adjustment = book less tax.
 */
public class EduFullTZFormPlugin extends YearSheetEngine {

    public EduFullTZFormPlugin() {
        super("tccit_edufull_summary", "tccit_edufull_det", "amount");
        row("zzje");
        row("sjfse");
        row("ssje", "{sjfse}");
        // For example, book 50,000 and paid 45,000 give 5,000.
        row("nstzje", "{zzje}-{ssje}");
    }
}
