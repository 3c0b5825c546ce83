/*
 * Pairs each draft type with its summary form number and, where one exists, the number of its
 * detail form. An empty detail string marks a type that has no detail form. The enum offers no
 * lookup by number. YJ_PROFITS and ACCOUNT_PROFIT carry identical values, so any reverse search by
 * number matches both and has to choose by declaration order or by constant.
 */
package kd.taxc.tccit.common.enums;

/**
 * 中台纳税申报响应底稿类型
 */
public enum NssbDraftTypeEnum {

    APPORTION_SUMMARY("tccit_apportion_summary", ""),
    RECOUP_DEFICIT("tccit_recoup_deficit_bill", ""),
    QYYH_SUMMARY("tccit_yj_qyyh_summary", ""),
    ZERORATINGIN_SUM("tccit_zeroratingin_sum", ""),
    YJ_ASSETS("tccit_yj_assets_summary", "tccit_yj_assets_accdet"),
    YJ_PROFITS("tccit_profit_summary", "tccit_yj_profits_accdet"),
    ACCOUNT_PROFIT("tccit_profit_summary", "tccit_yj_profits_accdet"),
    FBSX("tccit_fbsx_account_sum", "tccit_rule_fetch_detail"),
    DMSDSE("tccit_dmsdse_summary", "tccit_rule_fetch_detail"),
    FDCTDYW_NSTZ("tccit_fdctdyw_nstz_sum","tccit_fdctdyw_accdetail"),
    FDCTDYW_MLE("tccit_fdctdyw_mle_sum","tccit_fdctdyw_accdetail"),
    YJ_NONTAX("tccit_nontax_summary","tccit_nontax_accdetail"),
    YJ_TREDUCED("tccit_treduced_summary","tccit_treduced_accdetail"),
    YJ_ADD_DEDUCTION("tccit_adddeduct_sum","tccit_adddeduct_det"),
    YJ_INCRED("tccit_incred_summary","tccit_incred_accdetail"),
    YJ_TECHTRANS("tccit_techtrans_summary","tccit_techtrans_accdetail"),
    ASSERT_ACCE("tccit_assert_acce_total","tccit_depreciation_detail"),
    /**
     * FBSX, DMSDSE and this type all share one detail form, tccit_rule_fetch_detail.
     */
    SEASONAL_CALC_DET("tccit_seasonal_calc_det", "tccit_rule_fetch_detail"),
    JMSD_MIDD_APITUDE("tccit_jmsd_midd_apitude", ""),
    NONTAX_SUMMARY_M("tccit_nontax_summary_m",""),
    ADJUST_DETAIL("tccit_adjust_detail",""),
    SEASONAL_CALC_SPLIT("tccit_seasonal_split_sjjt",""),
    ADJUST_RECORD("tccit_draft_edit","");


    private final String number;
    private final String detail;

    NssbDraftTypeEnum(String number, String detail) {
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
