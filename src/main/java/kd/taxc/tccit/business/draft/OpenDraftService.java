/*
 * Routes a declaration draft request to the form for one sheet. openDraftPage works out the sheet
 * number, using a default per category when none is given. It advances the declaration step status
 * when step 2 is first reached, adds display flags to the view's custom parameters, and shows the
 * mapped form inside a container. Any number without an entry in the static pages map falls back
 * to a generic declare form, and the new form's page id is written to the parent view's page cache
 * before the form is shown. getPolicyCustomer puts a policy-confirmation object into a parameter
 * map, either deserialized from a passed string or loaded by org and period.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OpenDraftService {

    /**
     * Maps sheet numbers to form ids and is filled once in the static block. Some numbers share a
     * form: B105046 and B105046-1 both open tccit_zczjtx_list, and B105050 and B105051 both open
     * tccit_getredu_list.
     */
    private static Map<String,String> pages = new HashMap<>();

    static {
        pages.put("B105014-1", "tccit_salary_tz_list");
        pages.put("B105014-2", "tccit_b105014_list");
        pages.put("B105014-3", "tccit_b105014_3_list");
        pages.put("B105014-4", "tccit_edufull_list");
        pages.put("B105035", "tccit_qt_salary_list");
        pages.put("A105000-3", "tccit_thinkof_sell_list");
        pages.put("B105024", "tccit_beforetax_deduct_l");
        pages.put("B105025", "tccit_period_tz_list");
        pages.put("B105016", "tccit_advert_script_l");
        pages.put("B105015", "tccit_ywzdf_tz_list");
        pages.put("B105026", "tccit_assets_reserve_list");
        pages.put("B105030", "tccit_hhqyhhr_list");
        pages.put("B105018", "tccit_interest_tz_list");
        pages.put("B105023-1", "tccit_insurance_list");
        pages.put("B105023-2", "tccit_commission_list");
        pages.put("B105090_1", "tccit_deduct_other_list");

        pages.put("B105040", "tccit_zc_ohter_list");
        // 资产折旧摊销
        pages.put("B105080", "tccit_zctz_expense_list");
        pages.put("B105041", "tccit_spec_other_list");
        pages.put("A202050300", "tccit_spec_dksszbjtz_list");
        pages.put("B105045", "tccit_other_spec_list");
        pages.put("B105044", "tccit_other_other_list");
        pages.put("B105046", "tccit_zczjtx_list");
        pages.put("B105046-1", "tccit_zczjtx_list");
        pages.put("B105100", "tccit_qyczjdyns_tz_list");
        pages.put("A100000-1", "tccit_dg_a100000_1_list");
        pages.put("A104000", "tccit_profit_fees_list");
        pages.put("A102010", "tccit_profit_cost_list");
        pages.put("A102020", "tccit_dg_a102020_list");
        pages.put("A101010", "tccit_profit_income_list");
        pages.put("A101020", "tccit_dg_a101020_list");
        pages.put("A103000", "tccit_dg_a103000_list");
        pages.put("A105000-10", "tccit_hzdg_tssxtz_list");
        pages.put("A105000-1-1", "tccit_hzdg_qttz_list");
        pages.put("A105000-11", "tccit_hzdg_msjj_list");
        pages.put("B105047", "tccit_assets_loss_list");
        pages.put("A100000-3", "tccit_setz_sejs_list");
        pages.put("A100000-4", "tccit_getreduce_list");
        //b类减免
        pages.put("B105050", "tccit_getredu_list");
        pages.put("B105051", "tccit_getredu_list");
        pages.put("A109000", "tccit_seft_hznsqy_list");
        pages.put("A109010", "tccit_seft_fzjg_list");
        pages.put("A109011", "tccit_setz_jmyhhz_list");
        pages.put("A109011-1", "tccit_small_list");
        pages.put("A109011-3", "tccit_soft_ic_dg_list");
        pages.put("B105021", "tccit_b105021_list");
        pages.put("B105020", "tccit_b105020_list");
        pages.put("B105019", "tccit_b105019_list");
        pages.put("B105037", "tccit_dg_b105037_list");
        pages.put("B105038", "tccit_dg_b105038_list");
        pages.put("B105039", "tccit_dev_jjkc_list");
        pages.put("A100000-0", "tccit_a100000_0_list");
        pages.put("B105060", "tccit_b105060_list");
        pages.put("A301010200", "tccit_dg_a301010200_list");
        pages.put("A301010201", "tccit_dg_a301010201_list");
        pages.put("A100000-7", "tccit_dg_a100000_7_list");
        pages.put("A100000-2", "tccit_domestic_adjust_lis");
        pages.put("A105000-9", "tccit_income_adjust_list");
        pages.put("A105000-2", "tccit_deduct_adjust_list");
        pages.put("A105000-4", "tccit_asset_adjust_list");
        pages.put("B105048", "tccit_zero_rating_list");
        pages.put("B105036", "tccit_dg_b105036_list");
        // 非货币性资产处置
        pages.put("B105034", "tccit_asset_dispose_list");
        // 其他收入
        pages.put("B105033", "tccit_income_ohter_list");
        // 公允价值变动损益
        pages.put("B105032", "tccit_gyjzbdsy_list");

        pages.put("B105027", "tccit_a105020_list");
        pages.put("B105028", "tccit_sale_zkzrth_list");
        pages.put("B105029", "tccit_invest_profit_list");
        pages.put("B105031", "tccit_tzzccscbtz_list");
        pages.put("B105093", "tccit_dg_b105093_list");
        // 减免税优惠
        pages.put("A109011-4", "tccit_jmyhhz_dg_list");
        pages.put("A109020", "tccit_yh_taxcredit_list");
    }

    /**
     * Returns the static map itself rather than a copy, so a caller's put or remove changes what
     * openDraftPage opens on every later call.
     */
    public static Map<String,String> getPages() {
        return pages;
    }

    public static void openDraftPage(IFormView view,String number) {
        // This map from the current view's show parameter is edited in place and then handed to
        // the new form, so every key written below is also visible to the current view.
        Map<String, Object> params = view.getFormShowParameter().getCustomParams();

        FormShowParameter formShowParameter = new FormShowParameter();
        // 未指定表页时按分类取默认表页
        Object category = params.get("category");
        // Defaults apply only when number is null. A null number with any other category stays
        // null, pages.get(null) on a HashMap returns null, and the generic bdtaxr_declare_old form
        // is opened.
        if(number == null && "qrlr".equals(category)){
            number="A100000-1";
        } else if(number == null && "sdstz".equals(category)){
            number="A100000-2";
        }else if(number == null && "sejs".equals(category)){
            number="A100000-3";
        }
        params.put("sheetname", number);

        String orgid = (String)params.get("orgid");
        String skssqq = (String)params.get("skssqq");
        String skssqz = (String)params.get("skssqz");

        // Expects orgid, skssqq and skssqz to be Strings in the parameters; any other type makes
        // the cast fail.
        Integer currentStatus = Integer.valueOf(DeclareStepsUtils.getStatus(params,orgid,skssqq,skssqz));
        // focuspage must be present and numeric; null or text throws NumberFormatException before
        // any form is shown.
        int reqStep = Integer.parseInt((String)params.get("focuspage"));
        // Only a move to step 2 from a lower stored status updates the status and asks for a
        // refresh. For example, status 1 with focuspage 2 gives refresh true, while status 2, or
        // focuspage 3, gives refresh false.
        if(currentStatus < reqStep && reqStep == 2){
            params.put("refresh","true");
            DeclareStepsUtils.updateStatus(params,orgid,skssqq,skssqz,view);
        }else {
            params.put("refresh","false");
        }

        params.put("needwarn", "true");
        params.put("needremark", "true");
        params.put("ParentCache", "true");
        params.put("changedsave","false");
        params.put("templatetype","qysdsnb_dg");
        formShowParameter.setCustomParams(params);

        String page = pages.get(number);
        if(page != null){
            formShowParameter.setFormId(page);
        }else {
            formShowParameter.setFormId("bdtaxr_declare_old");
        }

        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flexpanelap2");
        // The page id is read before showForm, so the parent cache already holds it under
        // declarepageid when the new form starts.
        String pageid = formShowParameter.getPageId();

        IPageCache parCache =(IPageCache)view.getParentView().getService(IPageCache.class);
        parCache.put("declarepageid", pageid);

        view.showForm(formShowParameter);
    }

    /**
     * 获取政策确认信息并放入参数 policy
     * @param customParams
     */
    public static void getPolicyCustomer(Map<String, Object> customParams) {
        // A missing key defaults to the empty string, which counts as blank and leads to the
        // lookup by org and period.
        String policyComfirmData = (String)customParams.getOrDefault("policyComfirmData","");
        // 参数中已带政策确认数据时直接反序列化
        if (StringUtils.isNotBlank(policyComfirmData)) {
            DynamicObject dynamicObject = DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm");
            customParams.put("policy", dynamicObject);
        }else {
            // 否则按组织和所属期查询
            Long orgid = Long.parseLong((String) customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
            // In this branch orgid must be a numeric string, since parseLong above throws on a
            // missing or non-numeric value.
            QFilter orgFilter = new QFilter("orgid", "=", orgid);
            QFilter startDateFilter = new QFilter("startdate", ">=", skssqq);
            // A policy matches only when its startdate is on or after skssqq and its enddate is
            // not after the getDayLast value of skssqz.
            QFilter endDateFilter = new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz));
            // Whatever the lookup returns replaces any earlier "policy" entry in the map.
            DynamicObject policy = BusinessDataServiceHelper.loadSingleFromCache("tccit_policy_confirm", new QFilter[]{orgFilter,startDateFilter,endDateFilter});
            customParams.put("policy", policy);
        }
    }

}
