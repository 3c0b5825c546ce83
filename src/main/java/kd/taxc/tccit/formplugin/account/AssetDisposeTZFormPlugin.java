/*
 * Declares one row whose adjustment is the tax amount less the book amount: ssje 120 and zzje 100
 * give 20.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105034 非货币性资产处置: adjustment = tax amount less book amount (A105000-9 row 6).
 */
public class AssetDisposeTZFormPlugin extends YearSheetEngine {

    public AssetDisposeTZFormPlugin() {
        super("tccit_asset_dispose_sum", "tccit_asset_dispose_det", "zzje", "ssje", "nstzje");
        row("1", null, null, "{@ssje}-{@zzje}");
    }
}
