/*
 * Writes summary fields onto the tccit_query_report record that has the saved report's Id. The
 * call needs Id, orgId, templateId, skssqq and skssqz; if any is missing, or either map is null or
 * empty, it returns ok without writing. For template type "qysdsjb" it reads the business type and
 * the small and micro enterprise flag, then picks the final tax amount by the declare company type
 * and the template. It writes the amount, the business type and the flag. For "qysds_hdzs_jb" it
 * writes only the flag, and other template types write nothing.
 */
package kd.taxc.tccit.business.declare.declarereportextentionpointserviceimpl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service.DeclareReportSaveService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.sbb.SbbQueryService;

public class TccitJbDeclareReportSaveImpl implements DeclareReportSaveService {

    private final static String TEMPLATE_TYPE = "qysdsjb";

    /**
     * Always succeeds and writes nothing.
     */
    public BaseResult saveTeeData(DeclareRequestModel requestModel, Map<String, String> treeData) {

        return BaseResult.ok();
    }

    @Override
    public BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData) {
        // Missing input counts as nothing to save and returns success rather than a failure.
        if (requestParams == null || resultData == null || requestParams.isEmpty() || resultData.isEmpty()
                || requestParams.get("Id") == null ||
                requestParams.get("orgId") == null || requestParams.get("templateId") == null
                || requestParams.get("skssqq") == null || requestParams.get("skssqz") == null
        ) {
            return BaseResult.ok();
        }
        String orgStr = requestParams.get("orgId").toString();
        String skssqq = requestParams.get("skssqq").toString();
        String skssqz = requestParams.get("skssqz").toString();
        String sbbid = requestParams.get("Id").toString(); // 报表ID
        String templateId = requestParams.get("templateId").toString(); // 模板ID
        String templateType = requestParams.get("templateType").toString(); // 模板类型
        //取xml中数据
        if (TEMPLATE_TYPE.equals(templateType)) {
            // getOrDefault gives "" for an absent key; the cast assumes that a present value is a
            // String.
            String businesstype = (String) resultData.getOrDefault("tccit_qysds_zb#1#businesstype", "");//业务类型
            String isxxwlqy = (String) resultData.getOrDefault("tccit_qysds_zb#1#xxwlqy", "");//小微
            // The company type code is resolved for the org as of the period end skssqz, and it
            // selects the amount source below.
            String declareCompanyType = DeclareCompanyTypeUtils.getDeclareCompanyType(orgStr, skssqz);
            //查询分支机构信息
            DynamicObject orgGroup = DeclareCompanyTypeUtils.getOrgGroup(orgStr, skssqz);
            String parentId = "";
            String orgname = "";
            // The group org's taxpayer name is only looked up when the org belongs to a group,
            // through the cached bastax_taxorg record.
            if (orgGroup != null){
                long fzorgId = orgGroup.getLong("orgid");
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bastax_taxorg",
                        new QFilter[]{new QFilter("org", "=", fzorgId)});
                orgname=dynamicObject.getString("taxpayer");
            }
            //本期应补(退)所得税额
            BigDecimal fpsdse = getFpsdse(orgStr,declareCompanyType,orgname,sbbid);
            //本期应补(退)所得税额
            BigDecimal bqybtse = getBqybtse(orgStr,declareCompanyType,templateId,sbbid);
            //最终应补(退)所得税额
            BigDecimal amount = declareCompanyType.equals("311")?fpsdse:bqybtse;
            updateTaxDeclareMain(orgStr, amount, businesstype, sbbid, isxxwlqy,templateType);
        }else if ("qysds_hdzs_jb".equals(templateType)){
            String isxxwlqy = (String) resultData.getOrDefault("tccit_hsqjsbb_b_2018#1#xxwlqy", "");//小微
            // A zero amount and a null business type are passed here, but updateTaxDeclareMain
            // writes those two only for "qysdsjb", so only the flag changes.
            updateTaxDeclareMain(orgStr, BigDecimal.ZERO, null, sbbid, isxxwlqy,templateType);
        }
        return BaseResult.ok();
    }

    /**本期应补(退)所得税额
     */
    private BigDecimal getFpsdse(String orgid, String declareCompanyType, String name, String sbbid){
        // Only type "311" reads a stored amount; every other type gets zero, which the caller
        // ignores anyway.
        if (declareCompanyType.equals("311")){
            return SbbQueryService.getQysdsZb(sbbid,"fsjybsdse");
        }else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Picks the source by exact template id: one id uses the 2015 main table by company type,
     * another uses the 2018 hdzs main table's bqsjybsdse, and any other id uses fsjybsdse.
     */
    private BigDecimal getBqybtse(String orgid,String declareCompanyType,String templateid, String sbbid){
        //2015模板
        if (isQysdsJb2015Template(templateid)){
            DynamicObject qysdsZb2015 = SbbQueryService.getQysdsZb2015(sbbid);
            if (declareCompanyType.equals("100")){
                // The first non-zero value wins, in the order byswjgqdyjsde, bysjynsdse,
                // bysjybsdse; for example 0, 500 and 80 give 500. A missing 2015 record gives
                // zero.
                return qysdsZb2015 == null ? BigDecimal.ZERO : qysdsZb2015.getBigDecimal("byswjgqdyjsde").compareTo(BigDecimal.ZERO) == 0 ? qysdsZb2015.getBigDecimal("bysjynsdse").compareTo(BigDecimal.ZERO) == 0 ? qysdsZb2015.getBigDecimal("bysjybsdse") : qysdsZb2015.getBigDecimal("bysjynsdse") : qysdsZb2015.getBigDecimal("byswjgqdyjsde");
            }else if (Lists.newArrayList("210", "220").contains(declareCompanyType)){
                // For types "210" and "220" the amount is the sum of three fields of the 2015
                // record.
                return qysdsZb2015 == null ? BigDecimal.ZERO : qysdsZb2015.getBigDecimal("zjgstsdse").add(qysdsZb2015.getBigDecimal("czjzfpsdse")).add(qysdsZb2015.getBigDecimal("zjgdlscjybmyftsdse"));
            }else if (Lists.newArrayList("311", "312").contains(declareCompanyType)){
                // Types "311" and "312" take jgfpsdse, and any type not listed falls through to
                // zero.
                return qysdsZb2015 == null ? BigDecimal.ZERO : qysdsZb2015.getBigDecimal("jgfpsdse");
            }
            return BigDecimal.ZERO;
        }else if (isQysdsHDCITQR2020Template(templateid)){
            return SbbQueryService.getHdzs2018Zb(sbbid,"bqsjybsdse");
        }else {
            //查询单体纳税申报表
            return SbbQueryService.getQysdsZb(sbbid,"fsjybsdse");
        }
    }

    private boolean isQysdsJb2015Template(String templateid){
        return "895435166112038912".equals(templateid);
    }

    private boolean isQysdsHDCITQR2020Template(String templateid){
        return "935447447721750528".equals(templateid);
    }

    private void updateTaxDeclareMain(String orgid, BigDecimal bqjmse, String businesstype,
                                      String sbbid, String isxxwlqy, String templateType) {
        String defaultSbbid="0";
        // An empty Id or the "0" Id means there is no real record, so nothing is loaded or saved.
        if(StringUtil.isEmpty(sbbid) || defaultSbbid.equals(sbbid)) {
            return;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(sbbid),"tccit_query_report");
        if(object != null){
            // The amount and the business type are written only for "qysdsjb"; the flag is written
            // for every type that reaches this method.
            if (TEMPLATE_TYPE.equals(templateType)){
                object.set("bqybtse",bqjmse);
                object.set("businesstype",businesstype);
            }
            object.set("isxxwlqy",isxxwlqy);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }
    }

}
