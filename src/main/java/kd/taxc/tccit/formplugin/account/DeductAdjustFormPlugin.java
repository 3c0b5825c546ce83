/*
 * Fills a summary sheet from rows already stored by other deduction sheets. The constructor does
 * all the work: for each row code it registers the source entities, the column to read and the row
 * codes or filter to use, then a total row and the sheet classes this one depends on. The
 * inherited helpers do the reading and summing, and getDraftSummaryEnum tells which draft-summary
 * kind the result belongs to.
 */
package kd.taxc.tccit.formplugin.account;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;

/**
 * A105000-2 扣除类调整项目 (A105000 rows 12-30), rows numbered by the A105000 deduction items: 2 职工薪酬,
 * 3 业务招待费, 4 广告费和业务宣传费, 5 捐赠支出, 6 利息支出, 7 罚金、滞纳金、赞助等不得扣除项目, 11 佣金和
 * 手续费, 13 跨期扣除, 16 党组织工作经费, 17 其他; 31 their total (read by A100000-2 row 3).
 */
public class DeductAdjustFormPlugin extends RowSourceSummaryPlugin {

    public DeductAdjustFormPlugin() {
        // tccit_deduct_summary feeds row 2 only through its gonghui, zhigong, yanglao and yiliao
        // rows. Its dangfei row goes to row 16 instead, so party-work funds are not counted in
        // both rows.
        source("2", rows("tccit_salary_summary", "nstzje", "1"), rows("tccit_qt_salary_summary", "nstzje", "1"),
                rows("tccit_deduct_summary", "nstzje", "gonghui", "zhigong", "yanglao", "yiliao"),
                rows("tccit_b105014_3_summary", "amount", "nstzje"), rows("tccit_edufull_summary", "amount", "nstzje"));
        source("3", rows("tccit_ywzdf_tz_summary", "amount", "004"));
        source("4", rows("tccit_advert_script", "money", "005"));
        // The two where sources pass a null filter, while the third source names row 11 of its
        // entity.
        source("5", where("tccit_dg_b105019_sum", "nstz", null), where("tccit_dg_b105020_sum", "nstz", null),
                rows("tccit_dg_b105021_sum", "money", "11"));
        source("6", rows("tccit_interest_summary", "amount", "004"));
        source("7", rows("tccit_beforetax_summary", "nstzje", "008"));
        source("11", rows("tccit_insurance_summary", "amount", "005"), rows("tccit_non_insurance_sum", "nstzje", "count"));
        // The filter leaves out the period sheet's row whose itemname equals the localized 合计
        // text. Without it, that sheet's own total would be summed along with its detail rows. The
        // text loaded here must match exactly what the period sheet stores.
        source("13", where("tccit_period_summary", "adjustamount", new QFilter("itemname", QCP.not_equals,
                ResManager.loadKDString("合计", "PeriodTZFormPlugin_0", "taxc-tccit", new Object[0]))));
        source("16", rows("tccit_deduct_summary", "nstzje", "dangfei"));
        source("17", items("tccit_deduct_other_sum", "nstzje"));
        // The codes listed here are exactly the ten source rows above. A new source row must be
        // added to this list as well, or row 31 will miss it.
        totalOf("31", "2", "3", "4", "5", "6", "7", "11", "13", "16", "17");
        // These are the plugins whose sheets provide the entities read above. A new source entity
        // needs its producing plugin listed here too.
        after(SalaryTZFormPlugin.class, QtSalaryTZFormPlugin.class, DeductTZFormPlugin.class, EduLimitTZFormPlugin.class,
                EduFullTZFormPlugin.class, BusinessEntertainmentCostTZFormPlugin.class, AdvertScriptTZFormPlugin.class,
                FgyxjzzcFormPlugin.class, QekcdgyxjzFormPlugin.class, XekcgyxFormPlugin.class, InterestTZFormPlugin.class,
                BeforeTaxDeductTZFormPlugin.class, InsuranceTZFormPlugin.class, NonInsuranceTZFormPlugin.class,
                PeriodTZFormPlugin.class, DeductOtherTZFormPlugin.class);
    }

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.DEDUCTADJUST;
    }
}
