/*
 * Builds the business parameters for a corporate income tax branch declaration on top of the
 * defaults from DefaultInitParams. The helper looks up the head-office organisation for the
 * declaring org and period under the "qysds" group. When one is found, it adds that head office's
 * "qysdsnb" record id and the branch's registered address. It then adds the taxpayer name from the
 * org's tax main data when that lookup succeeds.
 */
package kd.taxc.tccit.business.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * description: 企业所得税分支机构初始化参数
 */
public class TccitFzjgInitParams extends DefaultInitParams {


    /**
     * Entry point used by the declare framework; the request's org id and period bounds (skssqq to
     * skssqz) drive every lookup below.
     */
    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // Start from the base parameters so the entries added here are layered on top of them.
        Map<String, String> param = super.buildBizParam(requestModel);
        Map<String, String> bizParam = setBizParam(String.valueOf(requestModel.getOrgId()), requestModel.getSkssqq(), requestModel.getSkssqz());
        // putAll overwrites any base entry with the same key, so "zjgsbbid", "registeraddress" and
        // "orgname" from this class win over the defaults.
        param.putAll(bizParam);
        return param;
    }


    /**
     * startDate and endDate stay strings because YbnsrService and OrgGroupService take them as
     * strings, and they are only converted to Date for the group query.
     */
    private Map<String, String> setBizParam(String orgId, String startDate, String endDate) {
        Map<String, String> param = new HashMap<>(16);
        // 总机构，主表ID
        String zjgOrgId = OrgUtils.queryOrgGroupDetailForAggregator("qysds", "1", orgId, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        // With no head office found, neither "zjgsbbid" nor "registeraddress" is put, and the map
        // may end up holding only "orgname" or nothing.
        if (EmptyCheckUtils.isNotEmpty(zjgOrgId)) {
            // The "qysdsnb" record is looked up under the head office's id, not the branch's, so
            // "zjgsbbid" refers to the head office's main form.
            DynamicObject nsrxx = YbnsrService.queryYbnsr(zjgOrgId, "qysdsnb", startDate, endDate, null);
            if (nsrxx != null) {
                param.put("zjgsbbid", nsrxx.getString("id"));
            }

            // 注册地址
            String registeraddressId = OrgGroupService.getRegisteraddressId(orgId, startDate, endDate);
            // The address lookup uses the branch orgId, and the key is put even when the returned
            // id is null.
            param.put("registeraddress", registeraddressId);
        }
        TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
        // On a failed lookup "orgname" is simply left out, and no error is raised.
        if (taxResult.isSuccess()) {
            DynamicObject taxorg = taxResult.getData().getDynamicObject("taxorg");
            // 主表机构名
            param.put("orgname", taxorg.getString("taxpayer"));

        }
        return param;
    }


}
