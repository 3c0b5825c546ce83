/*
 * Prepares corporate income tax prepayment declarations for an organization and its branches in a
 * batch run. initDateAndType reads the organization's tax-type card, rejects organizations it
 * cannot handle, and works out the tax period and the template type. initData calls it first, asks
 * the batch declare service which organizations need a declaration, then creates, calculates and
 * saves one declaration for each organization. An entry with a blank name is treated as the head
 * organization, and any failure on it ends the run at once. Failures on named branches are
 * gathered into one message while the loop moves on. The four helper services are static, so all
 * instances share them.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.YjBatchDeclareService;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * Description  企业所得税预缴申报
 */
public class YjDeclareHandlerService implements IBatchHandler {

    private static final String TAX_TYPE = "qysds";
    private static final String CATEGORY = "qysdsjb";
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    /**
     * Typed as the interface, but initData depends on this implementation's isGenerateDeclare
     * returning a map of org id to name.
     */
    private static IBatchDeclareService yjBatchDeclareService = new YjBatchDeclareService();
    private static OrgHelperService orgHelperService = new OrgHelperService();
    private static DeclareHelperService declareHelperService = new DeclareHelperService();

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        // Passes the pre-run parameter check straight through, with the caller's category and
        // batch type unchanged.
        return paramsCheckService.check(orgId, category, batchType);
    }

    /**
     * 处理期间
     */
    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {
        // Failure results return this map so the caller can still see the org id. The period
        // fields are added only after the tax card checks pass, so earlier failures carry the org
        // id alone.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s。", "YjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId), result);
        }
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
        // 企业所得税没有启用
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在“企业所得税”税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“申报项信息”启用税种卡片。", "YjDeclareHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        // 核定征收组织暂不支持生成
        if ("hdzs".equals(taxInfos.getString("levytype"))) {
            return DataResultVo.fail(ResManager.loadKDString("“核定征收组织”暂不支持通过工作台生成数据。", "YjDeclareHandlerService_2", "taxc-tccit", new Object[0]), result);
        }
        // Both values come from the card that passed the checks above. The deadline picks how the
        // period is derived, and levytype feeds template selection.
        String deadline = taxInfos.getString("deadline");
        String levytype = taxInfos.getString("levytype");
        Date skssqq = null;
        Date skssqz = null;
        // 未传入期间时按执行时间推算上一个申报期间
        if (startDate != null && endDate != null) {
            // Supplied dates are used only when both are non-null. If either one is missing, the
            // period is derived from the execution time instead.
            skssqq = startDate;
            skssqz = endDate;
        } else {
            // 按季申报取上一季度
            if ("ajsb".equals(deadline)) {
                // For quarterly filing, step back three months and take that whole quarter. An
                // execution time in May steps back to February, so the period is January 1 to
                // March 31.
                skssqq = DateUtils.getFirstDateOfSeason(DateUtils.addMonth(executeTime, -3));
                skssqz = DateUtils.getLastDateOfSeason(skssqq);
            }
            // 按月申报取上一月
            if ("aysb".equals(deadline)) {
                // For monthly filing, take the previous calendar month. An execution time in May
                // gives the first to the last day of April.
                skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(executeTime, -1));
                skssqz = DateUtils.getLastDateOfMonth(skssqq);
            }
        }
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        // This org-level zero-declaration switch does two things: it controls the level-3 branch
        // check below, and it is passed to template selection.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tccit", "zerodeclare", Long.parseLong(orgId));
        // 非零申报时，三级分支机构不生成
        if (!zerodeclare) {
            // The branch-level check is made against the derived period. A level-3 branch is
            // rejected only when zero declaration is off.
            Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
            if (islevel3) {
                return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构，无需生成企业所得税预缴申报数据。", "YjDeclareHandlerService_3", "taxc-tccit", new Object[0]), result);
            }
        }

        // 模板
        String templateType = declareHelperService.getTemplateType(CATEGORY, levytype, Boolean.FALSE, zerodeclare);

        // On success the payload is this DTO rather than the result map, and initData casts
        // getData() to it.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setTemplatetype(templateType);
        taxableListDto.setSkssqq(skssqq);
        taxableListDto.setSkssqz(skssqz);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        // 根据参数信息进行相关处理
        DataResultVo dataResultVo = initDateAndType(orgId, startDate, endDate, executeTime);
        // Period or eligibility failures from initDateAndType are returned unchanged, so their
        // message and orgid map reach the caller.
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null) {
            return DataResultVo.fail("initDateAndType not get data");
        }
        String templateType = taxableListDto.getTemplatetype();
        Date skssqq = taxableListDto.getSkssqq();
        Date skssqz = taxableListDto.getSkssqz();
        // 判断是否生成申报表
        DataResultVo generateDeclare = yjBatchDeclareService.isGenerateDeclare(Long.parseLong(orgId), templateType, skssqq, skssqz);
        if (!generateDeclare.getSuccess()) {
            return generateDeclare;
        }
        // Keys are the org ids to process. A blank value marks the head organization and a
        // non-blank value names a branch.
        Map<Long, String> orgidAndNameMap = (Map<Long, String>) generateDeclare.getData();
        Map<String, Object> result = new HashMap<>(16);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        StringBuilder msg = new StringBuilder();
        // This starts empty and is set only when the blank-named head entry is processed. Each
        // branch's deadline is compared against it.
        String paymentPeriod = "";
        for (Map.Entry<Long, String> entry : orgidAndNameMap.entrySet()) {
            Long needOrgid = entry.getKey();
            String orgName = entry.getValue();
            // Overwritten on every iteration, so a head-organization failure below reports the org
            // id being processed.
            result.put("orgid", needOrgid);
            // 分支机构需要校验
            if (StringUtil.isNotBlank(orgName)) {
                // Only branches are re-checked here, using the "declare" batch type. A failing
                // branch is recorded by name and skipped.
                DataResultVo checkResult = paramsCheckService.check(String.valueOf(needOrgid), CATEGORY, "declare");
                if (!checkResult.getSuccess()) {
                    msg.append(String.format(ResManager.loadKDString("组织：%1$s，%2$s\n", "YjDeclareHandlerService_4", "taxc-tccit", new Object[0]), orgName, checkResult.getMessage()));
                    continue;
                }
            }
            DynamicObject taxMain = orgHelperService.findTaxMain(needOrgid);
            if (taxMain == null) {
                if (StringUtil.isBlank(orgName)) {
                    return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s。", "YjDeclareHandlerService_0", "taxc-tccit", new Object[0]), needOrgid));
                }
                msg.append(String.format(ResManager.loadKDString("纳税主体信息表中不存在该组织“%s”。\n", "YjDeclareHandlerService_6", "taxc-tccit", new Object[0]), orgName));
                continue;
            }
            DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, "qysds");
            // 总机构
            if (StringUtil.isBlank(orgName)) {
                paymentPeriod = taxInfos.getString("deadline");
            } else {
                // 判断分支机构的缴款期限和总机构是否一致
                String fzjgPaymentPeriod = taxInfos.getString("deadline");
                // A branch whose filing deadline differs from the head organization's is skipped,
                // because it would not share the same period.
                if (!paymentPeriod.equals(fzjgPaymentPeriod)) {
                    msg.append(String.format(ResManager.loadKDString("分支机构“%s”和总机构缴纳期限不一致\n", "YjDeclareHandlerService_5", "taxc-tccit", new Object[0]), orgName));
                    continue;
                }
            }
            Date registerTime = taxMain.getDate("registertime");
            // 本月新注册的企业无需申报
            if (registerTime != null && DateUtils.monthOfD1MinusD2(executeTime, DateUtils.getFirstDateOfMonth(registerTime)) <= 0) {
                msg.append(String.format(ResManager.loadKDString("该组织“%s”为本月新注册登记企业，本月无需申报。\n", "YjDeclareHandlerService_7", "taxc-tccit", new Object[0]), orgName));
                continue;
            }
            // 判断是否存在对应属期的记录
            DynamicObject dyo = YbnsrService.queryYbnsr(String.valueOf(needOrgid), templateType, DateUtils.format(skssqq), DateUtils.format(skssqz), null);
            if (dyo != null) {
                if (StringUtil.isBlank(orgName)) {
                    return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税预缴申报数据。", "YjDeclareHandlerService_8", "taxc-tccit", new Object[0]), result);
                }
                msg.append(String.format(ResManager.loadKDString("组织“%s”已存在对应属期的企业所得税预缴申报数据。\n", "YjDeclareHandlerService_9", "taxc-tccit", new Object[0]), orgName));
                continue;
            }
            // 创建申报请求
            DeclareRequestModel declareRequestModel = declareHelperService.createDeclareRequestModel(taxMain, skssqq, skssqz, templateType);
            // 找到模板ID并设置
            Long templateId = DeclareServiceHelper.getTemplateId(declareRequestModel);
            // With no matching template, nothing can be generated for this org. The head fails the
            // run, and a branch is logged and skipped.
            if (templateId == null) {
                if (StringUtil.isBlank(orgName)) {
                    return DataResultVo.fail(ResManager.loadKDString("未查询到对应的企业所得税预缴申报模板。", "YjDeclareHandlerService_10", "taxc-tccit", new Object[0]), result);
                }
                msg.append(String.format(ResManager.loadKDString("组织“%s”未查询到对应的企业所得税预缴申报模板。\n", "YjDeclareHandlerService_11", "taxc-tccit", new Object[0]), orgName));
                continue;
            }
            declareRequestModel.setTemplateId(templateId);
            // 生成初始表单并计算
            Map<String, String> map = yjBatchDeclareService.createNsrxxCalcAndSave(declareRequestModel);
            // 业务类型
            String businesstype = map.get("tccit_qysds_zb#1#businesstype");
            // The report record is updated only if it can be loaded by the request id. Otherwise
            // the declaration stays saved without these two fields.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(declareRequestModel.getId(), "tccit_query_report");
            if (object != null) {
                // 是否小型微利企业
                String isxxwlqy = "";
                // 企业所得税预申报
                if ("qysdsjb".equals(templateType)){
                    isxxwlqy = map.getOrDefault("tccit_qysds_zb#1#xxwlqy", "");
                }
                // 核定征收企业所得税预申报
                else if("qysds_hdzs_jb".equals(templateType)){
                    isxxwlqy = map.getOrDefault("tccit_hsqjsbb_b_2018#1#xxwlqy", "");
                }
                object.set("businesstype", businesstype);
                object.set("isxxwlqy", isxxwlqy);
                SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }
        // Success requires that no branch was skipped. Every skipped branch adds a line to msg.
        if (StringUtil.isBlank(msg)) {
            return DataResultVo.success(ResManager.loadKDString("企业所得税预缴申报数据创建成功。", "YjDeclareHandlerService_12", "taxc-tccit", new Object[0]), result);
        }
        // Branch messages make the overall result a failure, even though declarations for the
        // other organizations in the loop were already saved.
        return DataResultVo.fail(msg.toString(), result);
    }

    @Override
    public void runTask(EngineModel engineModel) {

    }
}
