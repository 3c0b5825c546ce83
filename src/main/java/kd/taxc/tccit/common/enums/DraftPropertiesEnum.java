/*
 * Registry that ties each draft number to the form plugin able to describe that draft's items.
 * Every constant stores a draft number and a lambda acting as a DraftPropertiesService. The enum
 * itself implements that interface and forwards getDraftProperties to the stored lambda. Callers
 * first resolve a constant with getDraftPropertiesEnum and then call getDraftProperties on it,
 * which builds a fresh plugin instance and asks it for its list of DraftProperties.
 */
package kd.taxc.tccit.common.enums;

import java.util.List;
import java.util.stream.Stream;

import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.formplugin.account.AdvertScriptTZFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.AssetDisposeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.BusinessEntertainmentCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.DeductPreferentialSummaryPlugin;
import kd.taxc.tccit.formplugin.account.DeductTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DevJjkcTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DksszbjTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DkynssdeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.DomesticAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.EduFullTZFormPlugin;
import kd.taxc.tccit.formplugin.account.EduLimitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.HighTechFormPlugin;
import kd.taxc.tccit.formplugin.account.HznsqySeftSummaryPlugin;
import kd.taxc.tccit.formplugin.account.IncomeAdjustFormPlugin;
import kd.taxc.tccit.formplugin.account.InsuranceTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InterestTZFormPlugin;
import kd.taxc.tccit.formplugin.account.InvestProfitTZFormPlugin;
import kd.taxc.tccit.formplugin.account.MsjjHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.OtherFreeTaxFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QtSalaryTZFormPlugin;
import kd.taxc.tccit.formplugin.account.QttzHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.RightsIncomeTZFormPlugin;
import kd.taxc.tccit.formplugin.account.SejsSetzSummaryPlugin;
import kd.taxc.tccit.formplugin.account.TssxHzdgSummaryPlugin;
import kd.taxc.tccit.formplugin.account.TzzccscbtzTZFormPlugin;
import kd.taxc.tccit.formplugin.account.XekcgyxFormPlugin;
import kd.taxc.tccit.formplugin.account.YhTaxCreditFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A100000_1_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A101020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A102020_DGFormPlugin;
import kd.taxc.tccit.formplugin.year.dg.lrqr.A103000_DGFormPlugin;

public enum DraftPropertiesEnum implements DraftPropertiesService {

    /**
     * Here the draft number differs from the constant name: looking up "tccit_dg_a100000_7_sum"
     * yields this constant, while "tccit_zctz_expense_sum" matches nothing. It and the next
     * constant are both answered by DkynssdeTZFormPlugin.
     */
    tccit_zctz_expense_sum("tccit_dg_a100000_7_sum", () -> new DkynssdeTZFormPlugin().getDraftProperties()),
    /**
     * From here on each draft number equals its constant name, but lookups should still go through
     * getDraftPropertiesEnum so that the first constant is found by its number.
     */
    tccit_mbyqndks_sum("tccit_mbyqndks_sum", () -> new DkynssdeTZFormPlugin().getDraftProperties()),
    tccit_dg_a100000_1_sum("tccit_dg_a100000_1_sum", () -> new A100000_1_DGFormPlugin().getDraftProperties()),
    tccit_domestic_adjust("tccit_domestic_adjust", () -> new DomesticAdjustFormPlugin().getDraftProperties()),
    tccit_setz_sejs_sum("tccit_setz_sejs_sum", () -> new SejsSetzSummaryPlugin().getDraftProperties()),
    tccit_dg_b105038_sum("tccit_dg_b105038_sum", () -> new OtherFreeTaxFormPlugin().getDraftProperties()),
    tccit_dg_a301010200_sum("tccit_dg_a301010200_sum", () -> new HighTechFormPlugin().getDraftProperties()),	//高新企业
    tccit_dev_jjkc_summary("tccit_dev_jjkc_summary", () -> new DevJjkcTZFormPlugin().getDraftProperties()),
    /**
     * Plugin class names often differ from their draft numbers, so the pairing on each line is the
     * only link between a draft and its plugin.
     */
    tccit_hzdg_qttz_sum("tccit_hzdg_qttz_sum", () -> new QttzHzdgSummaryPlugin().getDraftProperties()),// 其他投资明细
    tccit_seft_hznsqy_summary("tccit_seft_hznsqy_summary", () -> new HznsqySeftSummaryPlugin().getDraftProperties()),
    tccit_asset_dispose_sum("tccit_asset_dispose_sum", () -> new AssetDisposeTZFormPlugin().getDraftProperties()),
    tccit_qt_salary_summary("tccit_qt_salary_summary", () -> new QtSalaryTZFormPlugin().getDraftProperties()),// 其他应纳工资薪金
    tccit_tzzccscbtz_summary("tccit_tzzccscbtz_summary", () -> new TzzccscbtzTZFormPlugin().getDraftProperties()),// 投资资产
    tccit_dg_deduct_adjust("tccit_dg_deduct_adjust", () -> new DeductAdjustFormPlugin().getDraftProperties()),
    tccit_dg_asset_adjust("tccit_dg_asset_adjust", () -> new AssetAdjustFormPlugin().getDraftProperties()),
    tccit_right_income_sum("tccit_right_income_sum", () -> new RightsIncomeTZFormPlugin().getDraftProperties()),// 权益性投资收益
    tccit_invest_profit_sum("tccit_invest_profit_sum", () -> new InvestProfitTZFormPlugin().getDraftProperties()),// 投资转让所得
    tccit_dg_income_adjust("tccit_dg_income_adjust", () -> new IncomeAdjustFormPlugin().getDraftProperties()),
    tccit_dksszbj_sum("tccit_dksszbj_sum", () -> new DksszbjTZFormPlugin().getDraftProperties()),
    tccit_dg_b105021_sum("tccit_dg_b105021_sum", () -> new XekcgyxFormPlugin().getDraftProperties()),
    tccit_setz_jmyhhz_summary("tccit_setz_jmyhhz_summary", () -> new DeductPreferentialSummaryPlugin().getDraftProperties()),
    tccit_b105014_3_summary("tccit_b105014_3_summary", () -> new EduLimitTZFormPlugin().getDraftProperties()),
    tccit_deduct_summary("tccit_deduct_summary", () -> new DeductTZFormPlugin().getDraftProperties()),
    tccit_dg_a102020_sum("tccit_dg_a102020_sum", () -> new A102020_DGFormPlugin().getDraftProperties()),
    tccit_edufull_summary("tccit_edufull_summary", () -> new EduFullTZFormPlugin().getDraftProperties()),
    tccit_profit_fees_summary("tccit_profit_fees_summary", () -> new ProfitFeesTZFormPlugin().getDraftProperties()),
    tccit_profit_income_sum("tccit_profit_income_sum", () -> new ProfitIncomeTZFormPlugin().getDraftProperties()),
    tccit_advert_script("tccit_advert_script", () -> new AdvertScriptTZFormPlugin().getDraftProperties()),
    tccit_ywzdf_tz_summary("tccit_ywzdf_tz_summary", () -> new BusinessEntertainmentCostTZFormPlugin().getDraftProperties()),// 业务招待费
    tccit_interest_summary("tccit_interest_summary", () -> new InterestTZFormPlugin().getDraftProperties()), // 利息
    tccit_dg_a101020_sum("tccit_dg_a101020_sum", () -> new A101020_DGFormPlugin().getDraftProperties()),
    tccit_dg_a103000_sum("tccit_dg_a103000_sum", () -> new A103000_DGFormPlugin().getDraftProperties()),
    tccit_hzdg_tssxtz_sum("tccit_hzdg_tssxtz_sum", () -> new TssxHzdgSummaryPlugin().getDraftProperties()),
    tccit_insurance_summary("tccit_insurance_summary", () -> new InsuranceTZFormPlugin().getDraftProperties()), // 保险费
    tccit_hzdg_msjj_sum("tccit_hzdg_msjj_sum", () -> new MsjjHzdgSummaryPlugin().getDraftProperties()),
    tccit_profit_cost_summary("tccit_profit_cost_summary", () -> new ProfitCostTZFormPlugin().getDraftProperties()),
    tccit_yh_taxcredit_sum("tccit_yh_taxcredit_sum", () -> new YhTaxCreditFormPlugin().getDraftProperties());

    private String draftNumber;

    /**
     * Because this is a lambda, no plugin is constructed when the enum loads. A new one is built
     * on every call, so a plugin keeps nothing between calls.
     */
    private DraftPropertiesService propertiesService;

    public String getDraftNumber() {
        return draftNumber;
    }

    /**
     * Constants can pass a lambda because DraftPropertiesService has a single abstract method.
     */
    DraftPropertiesEnum(String draftNumber, DraftPropertiesService propertiesService) {
        this.draftNumber = draftNumber;
        this.propertiesService = propertiesService;
    }

    /**
     * Scans all constants and returns the one whose draftNumber equals the argument, or null when
     * none does. A null argument also gives null, since equals(null) is false. Draft numbers are
     * distinct across constants, so findAny never chooses between two matches. Callers must check
     * for null before calling getDraftProperties.
     */
    public static DraftPropertiesEnum getDraftPropertiesEnum(String draftNumber) {
        return Stream.of(DraftPropertiesEnum.values())
                .filter(e -> e.getDraftNumber().equals(draftNumber)).findAny()
                .orElse(null);
    }

    /**
     * Lets a constant be passed wherever a DraftPropertiesService is expected. The result is
     * whatever list the plugin returns, with no copying or filtering here.
     */
    @Override
    public List<DraftProperties> getDraftProperties() {
        return propertiesService.getDraftProperties();
    }

}
