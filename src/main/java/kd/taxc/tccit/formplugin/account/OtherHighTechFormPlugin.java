/*
 * Registers staff rows in peopleamount and R&D rows in amount. Each row's other column is marked
 * NONE.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * A301010201 高新技术企业优惠情况 (A107041 staff and R&amp;D part): science and technology staff and
 * total staff (peopleamount) with their ratio, R&amp;D expenses of the last three years and sales
 * income with their ratio (amount).
 */
public class OtherHighTechFormPlugin extends YearSheetEngine {

    public OtherHighTechFormPlugin() {
        super("tccit_dg_a301010201_sum", "tccit_dg_a301010201_det", "peopleamount", "amount");
        row("10", null, NONE);                                     // 本年科技人员数
        row("11", null, NONE);                                     // 本年职工总数
        // For example, 30 staff out of 200 gives 0.15. With no staff the ratio is 0.
        row("12", "if({11}>0,{10}/{11},0)", NONE).rate("12");      // 科技人员占比
        row("13", NONE, null);                                     // 本年研发费用
        row("14", NONE, null);                                     // 前一年度研发费用
        row("15", NONE, null);                                     // 前二年度研发费用
        row("16", NONE, "{13}+{14}+{15}");                         // 近三个会计年度研发费用合计
        row("17", NONE, null);                                     // 近三个会计年度销售收入合计
        // For example, R&D of 3,000,000 against sales of 50,000,000 gives 0.06.
        row("18", NONE, "if({17}>0,{16}/{17},0)").rate("18");      // 研发费用占比
    }
}
