/*
 * Defines a single fixed row whose zzje and ssje are fetched from its details and whose nstzje is
 * derived.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105031 按权益法核算长期股权投资对初始投资成本调整确认收益 (A105000 row 5): adjustment = tax amount
 * less book amount.
 */
public class TzzccscbtzTZFormPlugin extends YearSheetEngine {

    public TzzccscbtzTZFormPlugin() {
        super("tccit_tzzccscbtz_summary", "tccit_tzzccscbtz_det", "zzje", "ssje", "nstzje");
        row("1", null, null, "{@ssje}-{@zzje}");
    }
}
