/*
 * Pairs each draft type with a summary form number and a detail form number, exposed only through
 * getters with no reverse lookup. Several constants reuse the same numbers: YJ_PROFITS and
 * ACCOUNT_PROFIT carry an identical pair, and three constants share "tccit_rule_fetch_detail" as
 * detail. A lookup by number would therefore not be unique.
 */
package kd.taxc.tccit.common.enums;

public enum SjjtDraftTypeEnum {

    /**
     * The first four and the last six constants have an empty detail, so code reading getDetail
     * meets both filled and empty values.
     */
    APPORTION_SUMMARY("tccit_apportion_sum_sjjt", ""),
    RECOUP_DEFICIT("tccit_recoup_deficit_sjjt", ""),
    QYYH_SUMMARY("tccit_yj_qyyh_sum_sjjt", ""),
    ZERORATINGIN_SUM("tccit_zerorating_sum_sjjt", ""),
    YJ_ASSETS("tccit_yj_assets_sum_sjjt", "tccit_yj_assets_acc_sjjt"),
    YJ_PROFITS("tccit_profit_summary_sjjt", "tccit_yj_profits_acc_sjjt"),
    /**
     * Same pair as YJ_PROFITS, so only the constant itself tells the two apart.
     */
    ACCOUNT_PROFIT("tccit_profit_summary_sjjt", "tccit_yj_profits_acc_sjjt"),
    FBSX("tccit_fbsx_acc_sum_sjjt", "tccit_rule_fetch_detail"),
    DMSDSE("tccit_dmsdse_summary_sjjt", "tccit_rule_fetch_detail"),
    FDCTDYW_NSTZ("tccit_fdc_nstz_sum_sjjt", "tccit_fdc_acc_sjjt"),
    FDCTDYW_MLE("tccit_fdc_mle_sum_sjjt", "tccit_fdc_acc_sjjt"),
    YJ_NONTAX("tccit_nontax_sum_sjjt", "tccit_nontax_acc_sjjt"),
    YJ_TREDUCED("tccit_treduced_sum_sjjt", "tccit_treduced_acc_sjjt"),
    YJ_ADD_DEDUCTION("tccit_adddeduct_sum_sjjt", "tccit_adddeduct_det_sjjt"),
    YJ_INCRED("tccit_incred_sum_sjjt", "tccit_incred_acc_sjjt"),
    YJ_TECHTRANS("tccit_tech_sum_sjjt", "tccit_tech_acc_sjjt"),
    ASSERT_ACCE("tccit_ass_acce_tot_sjjt", "tccit_dep_detail_sjjt"),
    SEASONAL_CALC_DET("tccit_calc_det_sjjt", "tccit_rule_fetch_detail"),
    SEASONAL_CALC_SPLIT("tccit_seasonal_split_sjjt", ""),
    JMSD_MIDD_APITUDE("tccit_jmsd_midd_apit_sjjt", ""),
    NONTAX_SUMMARY_M("tccit_nontax_sum_m_sjjt", ""),
    ADJUST_DETAIL("tccit_adj_detail_sjjt", ""),
    ADJUST_RECORD("tccit_draft_edit_sjjt", "");
    private String number;
    private String detail;

    SjjtDraftTypeEnum(String number, String detail) {
        this.number = number;
        this.detail = detail;
    }

    public String getNumber() {
        return number;
    }

    public String getDetail() {
        return detail;
    }
}
