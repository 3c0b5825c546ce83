/*
 * Configures a RowSourceSummaryPlugin. Rows 1 and 2 each sum nstzje over every non-total row of
 * one summary entity, row 3 adds rows 1 and 2 column by column, and after records the two feeding
 * sheets as dependencies.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.DraftSummaryEnum;

/**
 * A105000-1-1 其他调整项目 (A105000 rows 44-45): 1 特别纳税调整应税所得 (B105045), 2 其他 (B105044),
 * 3 their total (read by A100000-2 row 7).
 */
public class QttzHzdgSummaryPlugin extends RowSourceSummaryPlugin {

    public QttzHzdgSummaryPlugin() {
        source("1", items("tccit_other_spec_sum", "nstzje"));
        source("2", items("tccit_other_other_sum", "nstzje"));
        totalOf("3", "1", "2");
        after(OtherSpecTZFormPlugin.class, OtherOtherTZFormPlugin.class);
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.QTTZHZDG;
    }
}
