/*
 * Configures a RowSourceSummaryPlugin. Rows 1, 5 and 7 add the adjustment field over all non-total
 * rows of three sheets, rows 3 and 4 add amount over one itemtype of two other sheets, and row 10
 * adds those five rows per column. Row types with neither a source nor a total evaluate to zero,
 * and after lists the feeding sheets as dependencies.
 */
package kd.taxc.tccit.formplugin.account;

import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.year.dg.sdtz.B105093_DGFormPlugin;

/**
 * A105000-10 特殊事项调整项目 (A105000 rows 36-43), rows numbered by the A105000 special items: 1 企业
 * 重组及递延纳税事项, 3 特殊行业准备金, 4 房地产开发企业特定业务, 5 合伙企业法人合伙人, 7 其他; 10 their
 * total (read by A100000-2 row 6).
 */
public class TssxHzdgSummaryPlugin extends RowSourceSummaryPlugin {

    public TssxHzdgSummaryPlugin() {
        source("1", items("tccit_qyczjdyns_summary", "nstzhjje"));
        source("3", rows("tccit_dksszbj_sum", "amount", "nstzje"));
        source("4", rows("tccit_dg_b105093nstz_sum", "amount", "003"));
        source("5", items("tccit_hhqyhhr_summary", "nstzje"));
        source("7", items("tccit_spec_other_sum", "nstzje"));
        totalOf("10", "1", "3", "4", "5", "7");
        after(QyczjdynsTZFormPlugin.class, DksszbjTZFormPlugin.class, B105093_DGFormPlugin.class, HhqyhhrTZFormPlugin.class,
                SpecOtherTZFormPlugin.class);
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.TSSXHZDG;
    }
}
