/*
 * Prepares and runs the enterprise income tax accrual draft (draft purpose "sjjt") for one
 * organization as a batch handler. initDateAndType checks the tax subject, its "qysds" tax card
 * and the provision share plan, then derives the accrual period from the plan cycle and stores it
 * in the dateRangeVo field. initData calls initDateAndType first and reads that field, so both
 * must run on the same instance. It then checks the accounting organization, the previous-period
 * data and the policy, and creates the draft main record. runTask runs the draft engine, the
 * summary page, the tax-amount split page and the status update, in that order, inside one
 * transaction.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.PolicyService;
import kd.taxc.tccit.business.batch.impl.BatchAccrualService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;
import kd.taxc.tccit.formplugin.seasonal.SecSeasonalCalcPagePlugin;

public class AccrualHandlerService implements IBatchHandler {

    /**
     * Static services, created once and shared by every handler instance.
     */
    private static final Log LOGGER = LogFactory.getLog(AccrualHandlerService.class);
    private static ParamsCheckService paramsCheckService = new ParamsCheckService();
    private static BatchAccrualService batchAccrualService = new BatchAccrualService();
    private static OrgHelperService orgHelperService = new OrgHelperService();

    /**
     * Holds the period computed by the latest initDateAndType call on this instance; initData
     * takes its start, end, last start and last end dates from here.
     */
    private DateRangeVo dateRangeVo = new DateRangeVo();

    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        // Parameter validation is fully delegated; the result is returned unchanged.
        return paramsCheckService.check(orgId, category, batchType);
    }

    @Override
    public DataResultVo initDateAndType(String orgId, Date skssqq, Date skssqz, Date executeTime){
        // Returned as the data of most failure results, so the caller can see which org failed
        // and, once they are known, the period dates.
        Map<String,Object> jsonObject = new HashMap<>(16);
        jsonObject.put("orgid",orgId);
        // Long.parseLong throws NumberFormatException if orgId is not numeric; the same parse
        // recurs throughout the class.
        DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
        if (taxMain == null) {
            return DataResultVo.fail(String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s", "AccrualHandlerService_0", "taxc-tccit"), orgId),jsonObject);
        }

        // Looks up the enterprise income tax card ("qysds") under the tax subject found above.
        DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, "qysds");
        if (taxInfos == null) {
            return DataResultVo.fail(ResManager.loadKDString("该组织不存在“企业所得税”税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“申报项信息”启用税种卡片。", "AccrualHandlerService_1", "taxc-tccit"),jsonObject);
        }
        //校验计划规则是否建立
        DynamicObjectCollection data = (DynamicObjectCollection) ProvisionSharePlanDataServiceHelper.queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
                Lists.newArrayList(Long.parseLong(orgId)),
                BaseTaxCategory.QYSDS,
                AccrualConstant.TAXSYSTEM_CHINA,
                DateUtils.addMonth(executeTime,-1),
                DateUtils.addMonth(executeTime,-1)).getData();
        // Only the first plan row is examined. An empty result or a rule flagged "0" throws
        // KDBizException instead of returning a fail result like the checks above. The plan query
        // uses the month before executeTime as both bounds of its date range.
        if (data.size() == 0 || data.get(0).getString("ruleentity.rule.enable").equals("0")){
            throw new KDBizException(ResManager.loadKDString("请前往“基础设置>税金计提设置”维护“计提方案”及其“共享计提方案”。", "AccrualHandlerService_2", "taxc-tccit"));
        }
        //按方案的计提周期计算计提起止日期
        String cycle = data.get(0).getString("ruleentity.rule.cycle");
        // The plan's cycle and executeTime decide the start and end dates, plus the
        // previous-period dates used later by initData.
        dateRangeVo = DateRangeUtils.initStartAndEndDate(cycle,executeTime);

        //2、根据汇总期间，找到对应的计提周期，校验跳转时间
        if(!DateUtils.format(skssqq).equals(DateUtils.format(dateRangeVo.getStartDate())) || !DateUtils.format(skssqz).equals(DateUtils.format(dateRangeVo.getEndDate())))
            throw new KDBizException(ResManager.loadKDString("计提方案对应的计提周期与计提属期不符，无法生成计提底稿。", "AccrualHandlerService_3", "taxc-tccit"));

        //3、判断申报类型、隶属关系
        String declaretype = DeclareCompanyTypeService.getDeclareCompanyType(orgId, DateUtils.format(dateRangeVo.getEndDate()));
        // Declare type codes 311 and 312 are the cases treated as a branch, and these stop with a
        // fail result.
        Boolean isFz = declaretype.equals("311") || declaretype.equals("312");
        if(isFz){
            return DataResultVo.fail(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。", "AccrualHandlerService_4", "taxc-tccit"),jsonObject);
        }
        // The period dates are added only here, so failures before this point carry just the
        // orgid.
        jsonObject.put("skssqq",DateUtils.format(dateRangeVo.getStartDate()));
        jsonObject.put("skssqz",DateUtils.format(dateRangeVo.getEndDate()));

        //3、筛选合并成员主体属性=三级分支机构的记录
        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()));
        // A true result from isFzGroup over the derived period means a third-level branch member,
        // which also stops with a fail result.
        if(islevel3){
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构，无需生成企业所得税预缴申报底稿数据。", "AccrualHandlerService_5", "taxc-tccit"),jsonObject);
        }
        //4、筛选跳转页面，判断是否已存在底稿
        DataResultVo flag = DraftMainService.hasIntersection(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()),"sjjt");
        // The failure message from the existing-draft check is passed on without the jsonObject
        // data.
        if (!flag.getSuccess()) {
            return DataResultVo.fail(flag.getMessage());
        }

        // On success the data is a TaxableListDto built from the derived period, which the earlier
        // check has already matched day for day with skssqq and skssqz.
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setSkssqq(dateRangeVo.getStartDate());
        taxableListDto.setSkssqz(dateRangeVo.getEndDate());
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success",taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startdate, Date enddate, Date executeTime) {
        // Rerunning all checks here also refreshes dateRangeVo before the steps below read it.
        DataResultVo dataResultVo = initDateAndType(orgId, startdate, enddate, executeTime);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto==null) {
            return DataResultVo.fail("initDateAndType not get data");
        }

        // A fresh map; it is returned with the success result and with the accounting-org and
        // previous-period failures.
        Map<String,Object> jsonObject = new HashMap<>(16);
        jsonObject.put("orgid",orgId);
        jsonObject.put("skssqq",DateUtils.format(dateRangeVo.getStartDate()));
        jsonObject.put("skssqz",DateUtils.format(dateRangeVo.getEndDate()));

        //9、根据组织id 获取最终核算主体组织
        List<Long> orgTakeRelation = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(Long.parseLong(orgId)),startdate,enddate);
        // An empty relation list, or a first entry of 0, counts as no accounting organization. The
        // lookup uses the caller's startdate and enddate rather than dateRangeVo.
        if (EmptyCheckUtils.isEmpty(orgTakeRelation) || orgTakeRelation.get(0).equals(0L))
            return DataResultVo.fail(ResManager.loadKDString("未找到核算组织。", "AccrualHandlerService_6", "taxc-tccit"),jsonObject);

        //10、校验上期数据
        DataResultVo existLastData = batchAccrualService.isExistLastData(Long.parseLong(orgId), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        // The previous-period failure keeps its own message, but its data is replaced with this
        // method's jsonObject.
        if (!existLastData.getSuccess()){
            existLastData.setData(jsonObject);
            return existLastData;
        }
        //15、查询生效的政策明细表
        DataResultVo resultVo = batchAccrualService.createPolicyNew(Long.parseLong(orgId), dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
        // A policy failure is returned as is, without jsonObject.
        if (!resultVo.getSuccess()) {
            return resultVo;
        }
        jsonObject.put("policy",resultVo.getData());

        // levytype and declaretype are copied from the policy object when it has those properties;
        // a missing property becomes an empty string.
        if (resultVo.getData()!=null) {
            DynamicObject jsonObject2 = (DynamicObject) resultVo.getData();
            String levytypeStr = jsonObject2.containsProperty("levytype") ? jsonObject2.getString("levytype") : "";
            jsonObject.put("levytype", levytypeStr);
            String declareTypeStr = jsonObject2.containsProperty("declaretype") ? jsonObject2.getString("declaretype") : "";
            jsonObject.put("declaretype", declareTypeStr);
        }
        // The draft main record is created only after every check above has passed.
        batchAccrualService.createDraftMain(Long.parseLong(orgId),"", dateRangeVo.getStartDate(),dateRangeVo.getEndDate());

        return DataResultVo.success(ResManager.loadKDString("企业所得税计提底稿政策运维数据创建成功。", "AccrualHandlerService_8", "taxc-tccit"),jsonObject);
    }

    @Override
    public void runTask(EngineModel model) {
        // 开启事务
        try (TXHandle tx = TX.required()) {
            // Everything in this block shares the transaction opened above.
            try {
                String orgId = model.getOrgId();
                String skssqq = model.getStartDate();
                String skssqz = model.getEndDate();
                // putIfAbsent keeps any values the caller already placed in the model.
                model.getCustom().putIfAbsent("draftpurpose", "sjjt");
                // The org list argument is computed even when "orglist" is already present,
                // because Java evaluates arguments before putIfAbsent runs.
                model.getCustom().putIfAbsent("orglist", PolicyService.getOrgIdsBySeaSonalPolicy(orgId, skssqq, skssqz, "sjjt"));

                //获取对应的政策信息
                DynamicObject policy = SeasonalPolicyService.getPolicy(Long.valueOf(orgId), DateUtils.stringToDate2(skssqq), DateUtils.stringToDate2(skssqz), "sjjt");
                String declareType = policy.getString("declaretype");
                String levyType = policy.getString("levytype");

                // A levytype already in the model wins over the one from the policy.
                if (model.getCustom().get("levytype") == null) {
                    model.getCustom().put("levytype", levyType);
                }

                LOGGER.info("所得税预缴计提底稿引擎执行---declaretype:{}, levytype:{}", declareType, levyType);

                // The new page version is chosen only for levy type "czzs" when skssqz is on or
                // after the fixed cutoff date. An end date equal to the cutoff gives after()
                // false, so isCzzs is true.
                boolean isCzzs = "czzs".equals(levyType) && !DateUtils.stringToDate2("2025-09-30").after(DateUtils.stringToDate2(skssqz));

                // The engine runs first, and the summary and tax-split pages follow it within the
                // same transaction.
                SeasonalDraftEngineHandler engineHandler = new SeasonalDraftEngineHandler();
                engineHandler.run(model);
                //生成草稿总览表
                Map<String,Object> custom = new HashMap<>(16);
                custom.put("orgid",orgId);
                custom.put("skssqq",skssqq);
                custom.put("skssqz",skssqz);
                custom.put("draftpurpose", "sjjt");
                if (isCzzs) {
                    LOGGER.info("所得税预缴计提底稿引擎执行---新版总览表");
                    (new SecSeasonalCalcPagePlugin()).calcSummery(custom);
                } else {
                    LOGGER.info("所得税预缴计提底稿引擎执行---总览表");
                    (new SeasonalCalcPagePlugin()).calcSummery(custom);
                }
                //生成草稿计税总览表表
                custom.put("declaretype", declareType);
                custom.put("levytype", levyType);
                custom.put("billstatus","A");

                // The draft bill for this org and period supplies the draftnumber; its billno is
                // read directly.
                DynamicObject billObject = batchAccrualService.queryDraftBillObject(Long.valueOf(model.getOrgId()), DateUtils.stringToDate2(model.getStartDate()), DateUtils.stringToDate2(model.getEndDate()));
                custom.put("draftnumber",billObject.getString("billno"));
                if (isCzzs) {
                    LOGGER.info("所得税预缴计提底稿引擎执行---新版计税总览表表");
                    (new SecSeasonalCalcPagePlugin()).calcTaxAmountSplitPage(custom, true);
                } else {
                    LOGGER.info("所得税预缴计提底稿引擎执行---计税总览表表");
                    (new SeasonalCalcPagePlugin()).calcTaxAmountSplitPage(custom, true);
                }
                // The draft status for this purpose is set to "3" only after both pages have
                // completed without throwing.
                StatusUtils.updateStatus("draft_qysdsjb", model.getOrgId(), model.getStartDate(), model.getEndDate(), "3","sjjt");
                LOGGER.info("所得税计提底稿引擎执行成功");
            } catch (Throwable e) {
                LOGGER.error("所得税预缴计提底稿引擎执行失败", e);
                // 如果出现异常则回滚该事务
                tx.markRollback();
                throw e;
            }
        }
    }

}
