/*
 * Builds the annual corporate income tax declaration record for one organization during a batch
 * run. initDateAndType settles the tax period, checks that the organization has a tax-main record
 * with a qysds tax card and is not a third-level branch, and chooses the template type. initData
 * repeats those checks through initDateAndType, rejects a period whose declaration already exists,
 * builds a request model, resolves its template id, and passes it to the batch declare service to
 * calculate and save. The helper services are static, so every handler instance shares them.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDeclareService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.impl.HjBatchDeclareService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;

/**
 * 企业所得税年度申报数据生成
 *
 */
public class HjDeclareHandlerService implements IBatchHandler {

    /**
     * Tax type code used both to find the organization's tax card and in the organization
     * declaration check that picks the template.
     */
    private static final String TAX_TYPE = "qysds";

    /**
     * Declaration category passed to template type resolution.
     */
    private static final String CATEGORY = "qysdsnb";

    /**
     * Created once when the class loads and shared by every instance of this handler.
     */
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();

    private static IBatchDeclareService hjBatchDeclareService = new HjBatchDeclareService();

    private static OrgHelperService orgHelperService = new OrgHelperService();

    private static DeclareHelperService declareHelperService = new DeclareHelperService();

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        // Delegates the whole parameter check, so this handler adds no rules of its own here.
        return paramsCheckService.check(orgId, category, batchType);
    }

    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {
        Date skssqq;
        Date skssqz;
        //未指定属期时默认上年整年
        if (startDate != null && endDate != null) {
            skssqq = startDate;
            skssqz = endDate;
        } else {
            skssqq = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
            skssqz = DateUtils.getLastDateOfYear(skssqq);
        }

        // Carries the organization and formatted period so that each failure below reports which
        // org and period it refers to; the success path returns the DTO instead.
        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));
        //1.纳税主体检验
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "HjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId), result);
        }
        //2.查找税种，判断有否启用企业所得税
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, TAX_TYPE);
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在“企业所得税”税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“申报项信息”启用税种卡片。", "HjDeclareHandlerService_1", "taxc-tccit", new Object[0]), result);
        }
        // The levy type from the tax card is one of the inputs that decide the template type
        // below.
        String levytype = taxInfos.getString("levytype");
        //判断是否为分支机构
        OrgGroupService.isFzjg(Long.valueOf(orgId), skssqz);
        //3.是否为三级分支机构
        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (islevel3) {
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构，无需生成企业所得税年度申报数据。", "HjDeclareHandlerService_2", "taxc-tccit", new Object[0]), result);
        }
        //4.确定模板类型
        Boolean isFzSummary = orgHelperService.checkOrgDeclaration(Long.parseLong(orgId), skssqq, skssqz, "3", TAX_TYPE, null);
        String templateType = declareHelperService.getTemplateType(CATEGORY, levytype, isFzSummary, false);
        // initData reads the template type, period and org back from this DTO.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setTemplatetype(templateType);
        taxableListDto.setSkssqq(skssqq);
        taxableListDto.setSkssqz(skssqz);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        // All checks in initDateAndType run again here, and a failure is returned unchanged.
        DataResultVo dataResultVo = this.initDateAndType(orgId, startDate, endDate, executeTime);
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
        //获取纳税主体
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "HjDeclareHandlerService_0", "taxc-tccit", new Object[0]), orgId));
        }

        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(skssqq));
        result.put("skssqz", DateUtils.format(skssqz));

        //5.判断该组织是否已存在对应属期的企业所得税年度申报数据
        DynamicObject dyo = YbnsrService.queryYbnsr(orgId, templateType, DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        if (dyo != null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税年度申报数据。", "HjDeclareHandlerService_3", "taxc-tccit", new Object[0]), result);
        }
        //6.生成企业所得税年度申报数据
        DeclareRequestModel declareRequestModel = declareHelperService.createDeclareRequestModel(taxMain, skssqq, skssqz, templateType);

        Long templateId = DeclareServiceHelper.getTemplateId(declareRequestModel);
        // Stops before anything is saved when no template matches the request.
        if (templateId == null) {
            return DataResultVo.fail(ResManager.loadKDString("未查询到对应的企业所得税年度申报模板。", "HjDeclareHandlerService_4", "taxc-tccit", new Object[0]), result);
        }
        declareRequestModel.setTemplateId(templateId);

        // The result is not inspected, so success is reported whenever this call returns without
        // throwing.
        hjBatchDeclareService.createNsrxxCalcAndSave(declareRequestModel);

        return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报数据创建成功。", "HjDeclareHandlerService_5", "taxc-tccit", new Object[0]), result);
    }

    @Override
    public void runTask(EngineModel engineModel) {

    }

}
