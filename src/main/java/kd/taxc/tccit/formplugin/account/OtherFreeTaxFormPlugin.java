/*
 * Builds the groups and leaves through two private helpers. Groups sum xmje and ssyhje and leave
 * the ratio blank. Leaves default their ratio and multiply it by xmje.
 */
package kd.taxc.tccit.formplugin.account;

/**
 * B105038 免税、减计收入及加计扣除 (A107010, R&amp;D super deduction aside): for each item the project
 * amount, the preference ratio (exempt income 100%, reduced income 10%, super deduction 100% unless
 * set) and the preference amount; groups 1, 1.6, 2, 3, 3.3 add up their items and row 4 (name "4",
 * read by A105000-11) the three groups. itemno and name hold the row code.
 */
public class OtherFreeTaxFormPlugin extends YearSheetEngine {

    public OtherFreeTaxFormPlugin() {
        super("tccit_dg_b105038_sum", "tccit_dg_b105038_det", "xmje", "ssyhbl", "ssyhje");
        // Row codes are stored into itemno and name.
        codeItemno("name");
        rate("ssyhbl");
        group("1", "1.1", "1.2", "1.3", "1.4", "1.5", "1.6");      // 一、免税收入
        leaves("1", "1.1", "1.2", "1.3", "1.4", "1.5");
        group("1.6", "1.6.1", "1.6.2");
        leaves("1", "1.6.1", "1.6.2");
        group("2", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7"); // 二、减计收入
        leaves("0.1", "2.1", "2.2", "2.3", "2.4", "2.5", "2.6", "2.7");
        group("3", "3.1", "3.2", "3.3");                             // 三、加计扣除
        // Leaf 3.3 is a group, so it is listed separately below.
        leaves("1", "3.1", "3.2");
        group("3.3", "3.3.1", "3.3.2", "3.3.3");
        leaves("1", "3.3.1", "3.3.2", "3.3.3");
        // Row 4 adds only groups 1, 2 and 3, so nested groups such as 1.6 and 3.3 are counted
        // once, through their parents.
        group("4", "1", "2", "3");                                    // 合计
    }

    private void group(String row, String... items) {
        row(row, plus(items), NONE, plus(items));
    }

    private void leaves(String ratio, String... items) {
        for (String item : items) {
            // For example, 2.1 with xmje 200,000 and no ratio entered uses 0.1, which gives ssyhje
            // 20,000.
            row(item, null, "if({#}>0,{#}," + ratio + ")", "{@xmje}*{@ssyhbl}");
        }
    }
}
