/*
 * Hides the sheets of a report template that the enterprise income tax policy confirmation does
 * not select, and stops them from being calculated. The policy comes either from serialized data
 * in the request or from the stored policy for the org and tax period. TypesProviderService then
 * gives the "dg" types that the policy enables. Every other "dg" type in tpo_qysds_types, plus a
 * fixed list, becomes a "DG_"-prefixed number that is matched against the sheet numbers. Sheets
 * are changed in place and the same collection is returned, so any early exit leaves the template
 * unchanged.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service.DeclareReportTemplateService;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetVo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.policy.YearPolicyService;

public class TccitDraftNBReportTemplateServiceImpl implements DeclareReportTemplateService {

    /**
     * These numbers are hidden whatever the policy says, but only once the method gets past its
     * early exits; they get the same "DG_" prefix as the queried numbers before matching.
     */
    private static final List<String> HIDDEN_SHEETS_NUMBER = Arrays.asList("A100000-5", "A105001", "A105002", "A100000-6", "B105059");

    @Override
    public SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String, String> currentMap, SheetCollectionVo sheetCollectionVo) {
        //企业所得税政策确认单
        String policyComfirmData = (String)requestModel.getBusinessMap().get("policyComfirmData");
        // A non-blank serialized policy in the business map wins; only when there is none is the
        // stored policy looked up for the org and the period from skssqq to skssqz.
        DynamicObject policy = StringUtils.isNotBlank(policyComfirmData) ?
                DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm") :
                YearPolicyService.getPolicy(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqq()), DateUtils.stringToDate2(requestModel.getSkssqz()));
        // With no policy there is nothing to compare against, so no sheet is hidden.
        if (policy == null) {
            return sheetCollectionVo;
        }
        DynamicObjectCollection dcs = TypesProviderService.getTypes(policy, null, "dg", "order");
        if (dcs == null || dcs.isEmpty()) {
            return sheetCollectionVo;
        }
        List<SheetVo> sheetVos = sheetCollectionVo.getSheetVos();
        // These are the type numbers the policy enables, with blanks dropped; anything not in this
        // list is hidden below.
        List<String> showSheets = dcs.stream().map(e -> e.getString("number")).filter(e -> StringUtil.isNotBlank(e)).collect(Collectors.toList());
        QFilter typeFilter = new QFilter("type", "=", "dg");
        DynamicObjectCollection tpoQysdsTypes = QueryServiceHelper.query("tpo_qysds_types", "id,number", new QFilter[]{typeFilter});
        // If no "dg" types are defined, the method returns before the fixed list is added, so
        // nothing is hidden.
        if (tpoQysdsTypes == null || tpoQysdsTypes.isEmpty()) {
            return sheetCollectionVo;
        }
        // For example, if the table holds A, B and C and the policy enables only A, this gives [B,
        // C].
        List<String> hideSheets = tpoQysdsTypes.stream().map(v -> v.getString("number")).filter(v -> StringUtil.isNotBlank(v) && !showSheets.contains(v)).collect(Collectors.toList());
        hideSheets.addAll(HIDDEN_SHEETS_NUMBER);
        // Sheets are matched by number, so type A105001 hides the sheet numbered DG_A105001;
        // sheets with other numbering are never touched.
        hideSheets = hideSheets.stream().map(v -> "DG_" + v).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(sheetVos)) {
            for (SheetVo sheetVo : sheetVos) {
                if (hideSheets.contains(sheetVo.getNumber())) {
                    // A hidden sheet is also left out of calculation, so its cells do not feed the
                    // formulas.
                    sheetVo.setVisiable(Boolean.FALSE);
                    sheetVo.setCalulate(Boolean.FALSE);
                }
            }
        }
        return sheetCollectionVo;
    }
}
