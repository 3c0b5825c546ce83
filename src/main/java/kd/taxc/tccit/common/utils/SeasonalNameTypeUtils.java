/*
 * Builds five tables from row number to row name once, in a private constructor behind an eagerly
 * created singleton, and hands the same maps to every caller. The accrual tables are filled in the
 * same loops as the filing tables and then overwrite a few names, so they share keys and row
 * order. LinkedHashMap keeps insertion order, and callers that iterate a map see rows in that
 * order.
 */
package kd.taxc.tccit.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Row names of the seasonal overview pages (old layout) by row type: the head office rows of the
 * filing (nssb) and accrual (sjjt) drafts, the branch rows and the fixed-rate (hdzs) rows. A row
 * type missing here gets no name, and a nameless row is not kept on the overview.
 */
public class SeasonalNameTypeUtils {
    /**
     * Created when the class loads. The getters return the live maps, not copies, so any change a
     * caller makes is seen by every later caller.
     */
    private static final SeasonalNameTypeUtils INSTANCE = new SeasonalNameTypeUtils();
    private final Map<String, String> headNames = new LinkedHashMap<>();
    private final Map<String, String> jtHeadNames = new LinkedHashMap<>();
    private final Map<String, String> branchNames = new LinkedHashMap<>();
    private final Map<String, String> jtBranchNames = new LinkedHashMap<>();
    private final Map<String, String> hdzsNames = new LinkedHashMap<>();

    private SeasonalNameTypeUtils() {
        // Keys are row numbers as text, including sub-rows such as "6e(1)" and "17(1)". Lookups
        // must use exactly these strings.
        String[][] head = {
                {"1", "营业收入"}, {"2", "营业成本"}, {"3", "利润总额"},
                {"4", "加：特定业务计算的应纳税所得额"}, {"5", "减：不征税收入"},
                {"6", "减：免税收入、减计收入、加计扣除（6a+6b+6c+6d+6e）"},
                {"6a", "免税收入"}, {"6b", "减计收入"}, {"6c", "加计扣除（研发费用）"}, {"6d", "加计扣除（其他）"},
                {"6e", "加计扣除（研发费用按季享受）"},
                {"6e(1)", "开发新技术、新产品、新工艺发生的研究开发费用加计扣除（制造业）"},
                {"6e(2)", "开发新技术、新产品、新工艺发生的研究开发费用加计扣除（非制造业）"},
                {"6e(3)", "企业为获得创新性、创意性、突破性的产品进行创意设计活动发生的相关费用加计扣除"},
                {"7", "减：所得减免"}, {"8", "减：弥补以前年度亏损"},
                {"9", "实际利润额（3+4-5-6-7-8）"}, {"10", "税率（25%）"}, {"11", "应纳所得税额（9×10）"},
                {"12", "减：减免所得税额"}, {"13", "减：本年实际已缴纳所得税额"},
                {"14", "减：特定业务预缴（征）所得税额"}, {"15", "本期应补（退）所得税额（11-12-13-14）"},
                {"16", "总机构本期分摊应补（退）所得税额（17+18+19）"},
                {"17", "其中：总机构分摊应补（退）所得税额（15×总机构分摊比例）"}, {"17(1)", "总机构分摊比例"},
                {"18", "财政集中分配应补（退）所得税额（15×财政集中分配比例）"}, {"18(1)", "财政集中分配比例"},
                {"19", "总机构具有主体生产经营职能的部门分摊所得税额（15×全部分支机构分摊比例×总机构具有主体生产经营职能部门分摊比例）"},
                {"19(1)", "全部分支机构分摊比例"}, {"19(2)", "总机构具有主体生产经营职能部门分摊比例"},
                {"20", "民族自治地区企业所得税地方分享部分减征幅度"},
                {"21", "减：民族自治地区企业所得税地方分享部分减征额"}, {"22", "本期实际应补（退）所得税额"}};
        // Each head row goes into both the filing and the accrual map in one pass, which keeps the
        // two key sets and orders identical.
        for (String[] r : head) {
            headNames.put(r[0], r[1]);
            jtHeadNames.put(r[0], r[1]);
        }
        // Putting an existing key replaces the name but keeps its place in a LinkedHashMap. Rows
        // 13, 15 and 22 therefore stay in position with accrual wording.
        jtHeadNames.put("13", "减：本年已计提所得税额");
        jtHeadNames.put("15", "本期应计提（冲回）所得税额（11-12-13-14）");
        jtHeadNames.put("22", "本期实际应计提（冲回）所得税额");
        // The branch rows are numbered 1 to 5 and are independent of the head office numbering.
        String[][] branch = {{"1", "分配比例"}, {"2", "分配所得税额"}, {"3", "民族自治地区企业所得税地方分享部分减征幅度"},
                {"4", "减：民族自治地区企业所得税地方分享部分减征额（2×40%×3）"}, {"5", "本期实际应补（退）所得税额（2-4）"}};
        for (String[] r : branch) {
            branchNames.put(r[0], r[1]);
            jtBranchNames.put(r[0], r[1]);
        }
        // Only row 5 reads differently for accrual branches.
        jtBranchNames.put("5", "本期实际应计提（冲回）所得税额（2-4）");
        // The fixed-rate rows have no accrual variant, so they fill a single map.
        String[][] hdzs = {{"1", "收入总额"}, {"2", "减：不征税收入"}, {"3", "减：免税收入"},
                {"4", "应税收入额（1-2-3）／成本费用总额"}, {"5", "应税所得率"}, {"6", "应纳税所得额"},
                {"7", "税率"}, {"8", "应纳所得税额（6×7）"}, {"9", "减：符合条件的小型微利企业减免企业所得税"},
                {"10", "减：本年实际已缴纳所得税额"}, {"11", "本期应补（退）所得税额（8-9-10）"},
                {"12", "民族自治地区企业所得税地方分享部分减征幅度"},
                {"13", "减：民族自治地区企业所得税地方分享部分减征额（11×12×40%）"}, {"14", "本期实际应补（退）所得税额（11-13）"}};
        for (String[] r : hdzs) {
            hdzsNames.put(r[0], r[1]);
        }
    }

    public static SeasonalNameTypeUtils getInstance() {
        return INSTANCE;
    }

    /** Head office rows of a filing (nssb) draft. */
    public Map<String, String> getHeadNameMap() {
        return headNames;
    }

    /** Head office rows of an accrual (sjjt) draft. */
    public Map<String, String> getJtHeadNameMap() {
        return jtHeadNames;
    }

    /** Branch rows 1-5 of a filing draft (also the annual branch tab). */
    public Map<String, String> getBranchNameMap() {
        return branchNames;
    }

    /** Branch rows 1-5 of an accrual draft. */
    public Map<String, String> getJtBranchNameMap() {
        return jtBranchNames;
    }

    /** Fixed-rate (hdzs) rows 1-14. */
    public Map<String, String> getHdzsNameMap() {
        return hdzsNames;
    }
}
