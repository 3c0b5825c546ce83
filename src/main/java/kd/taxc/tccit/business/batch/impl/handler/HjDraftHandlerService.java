/*
 * Prepares the annual corporate income tax working papers for one organization and then runs the
 * engine that fills them. initDateAndType always uses the full previous year of the execute time
 * and rejects branch and third-level branch organizations. initData repeats those checks, refuses
 * an existing draft, and then creates the policy record and draft header through one of two draft
 * services. The choice depends on the shareid flag in the org's first declaration row, and
 * initData returns that flag and the policy in its result map. runTask reads an isYearBranch flag
 * from the engine model's custom map and runs either the branch engine or the year accounting
 * engine. existSummeryDraft makes a cross-period branch wait until its parent organization's
 * declaration exists.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.PolicyService;
import kd.taxc.tccit.business.batch.impl.HjBatchDraftService;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.draft.DraftService;
import kd.taxc.tccit.business.engine.BranchTaxpayEngine;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.formplugin.branch.BranchCalcPagePlugin;

/**
 * 企业所得税年度申报底稿数据生成
 *
 */
public class HjDraftHandlerService implements IBatchHandler {

    private static ParamsCheckService paramsCheckService = new ParamsCheckService();

    /**
     * Used for the regular path: the existence check, the policy and the draft header.
     */
    private static IBatchDraftService hjBatchDraftService = new HjBatchDraftService();

    /**
     * Used only on the cross-period branch path, for the policy and the draft header.
     */
    private static IBatchDraftService hjYearBranchDraftService = new HjYearBranchDraftService();

    private static OrgHelperService orgHelperService = new OrgHelperService();

    /**
     * Used only by existSummeryDraft to run the parent organization through the declaration
     * checks.
     */
    private static HjDeclareHandlerService hjDeclareHandlerService = new HjDeclareHandlerService();


    @Override
    public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
        return paramsCheckService.check(orgId, category, batchType);
    }

    @Override
    public DataResultVo initDateAndType(String orgId, Date startDate, Date endDate, Date executeTime) {
        //底稿默认上年整年
        Date startdate = DateUtils.getFirstDateOfYear(DateUtils.addYear(executeTime, -1));
        Date enddate = DateUtils.getLastDateOfYear(startdate);

        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(startdate));
        result.put("skssqz", DateUtils.format(enddate));
        //1.判断是否为分支机构
        boolean isFzjg = OrgGroupService.isFzjg(Long.valueOf(orgId), enddate);
        if (isFzjg) {
            return DataResultVo.fail(ResManager.loadKDString("该组织为分支机构，无需生成企业所得税年度申报底稿数据。", "HjDraftHandlerService_6", "taxc-tccit", new Object[0]), result);
        }
        //2.是否为三级分支机构
        Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(startdate), DateUtils.format(enddate));
        if (islevel3) {
            return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构，无需生成企业所得税年度申报底稿数据。", "HjDraftHandlerService_0", "taxc-tccit", new Object[0]), result);
        }
        TaxableListDto taxableListDto = new TaxableListDto();
        taxableListDto.setSkssqq(startdate);
        taxableListDto.setSkssqz(enddate);
        taxableListDto.setOrg(Long.parseLong(orgId));
        return DataResultVo.success("success", taxableListDto);
    }

    @Override
    public DataResultVo initData(String orgId, Date startDate, Date endDate, Date executeTime) {
        DataResultVo dataResultVo = this.initDateAndType(orgId, startDate, endDate, executeTime);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
        if (taxableListDto == null) {
            return DataResultVo.fail("initDateAndType not get data");
        }
        Date startdate = taxableListDto.getSkssqq();
        Date enddate = taxableListDto.getSkssqz();

        Map<String, Object> result = new HashMap<>(16);
        result.put("orgid", orgId);
        result.put("skssqq", DateUtils.format(startdate));
        result.put("skssqz", DateUtils.format(enddate));

        //判断该组织是否已存在对应的企业所得税年度申报底稿数据
        Boolean draftIsExists = hjBatchDraftService.draftIsExists(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);
        if (draftIsExists) {
            return DataResultVo.fail(ResManager.loadKDString("该组织已存在对应属期的企业所得税年度申报底稿数据。", "HjDraftHandlerService_1", "taxc-tccit", new Object[0]), result);
        }

        DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId), startdate, enddate, "3", "qysds", null);

        // A null or empty result counts as not cross-period, and only the first row's shareid is
        // read.
        Boolean isYearBranch = dynamicObjects != null && dynamicObjects.size() > 0 && dynamicObjects.get(0).getBoolean("shareid");

        // The share check runs before the split and is used on both paths.
        DataResultVo branchShareVo = BranchTaxbookBusinessService.checkBrankShare(Long.parseLong(orgId), startdate, enddate);

        //是否是跨期分支机构
        if (isYearBranch) {
            result.put("isYearBranch", isYearBranch);
            //查询总机构有无汇算申报期间内的的企业所得税年度申报记录
            DataResultVo checkExists = existSummeryDraft(orgId, startdate, enddate, executeTime);
            if (!checkExists.getSuccess()) {
                return checkExists;
            }
            //底稿数据
            DynamicObject policy = hjYearBranchDraftService.createPolicy(Long.parseLong(orgId), startdate, enddate, null, null);
            if (policy == null) {
                return DataResultVo.fail(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建失败。", "HjDraftHandlerService_2", "taxc-tccit", new Object[0]), result);
            }
            // On this path a failed share check is returned only after existSummeryDraft and
            // createPolicy have already run.
            if (!branchShareVo.getSuccess()) {
                return branchShareVo;
            }
            hjYearBranchDraftService.createDraftMain(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);
            result.put("policy", policy);
            // At this point the share check succeeded, so a non-blank message is treated as a
            // notice and returned in place of the standard success message, with the result map
            // attached.
            if (StringUtil.isNotBlank(branchShareVo.getMessage())) {
                branchShareVo.setData(result);
                return branchShareVo;
            }
            return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建成功。", "HjDraftHandlerService_3", "taxc-tccit", new Object[0]), result);
        }

        //非跨期
        if (!branchShareVo.getSuccess()) {
            return branchShareVo;
        }

        //底稿数据
        DynamicObject policy = hjBatchDraftService.createPolicy(Long.parseLong(orgId), startdate, enddate, null, null);
        if (policy == null) {
            return DataResultVo.fail(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建失败。", "HjDraftHandlerService_2", "taxc-tccit", new Object[0]), result);
        }

        hjBatchDraftService.createDraftMain(Long.parseLong(orgId), "draft_qysdsnb", startdate, enddate);

        // Only on the regular path, an existing year draft bill gets fetchstatus 2 and is saved
        // right away, outside any transaction shown here.
        DynamicObject yearDgBill = DraftService.getYearDgBill(Long.parseLong(orgId), startdate, enddate);
        if (yearDgBill != null) {
            yearDgBill.set("fetchstatus", "2");
            SaveServiceHelper.save(new DynamicObject[]{yearDgBill});
        }
        result.put("policy", policy);
        if (StringUtil.isNotBlank(branchShareVo.getMessage())) {
            branchShareVo.setData(result);
            return branchShareVo;
        }

        return DataResultVo.success(ResManager.loadKDString("企业所得税年度申报底稿政策运维数据创建成功。", "HjDraftHandlerService_3", "taxc-tccit", new Object[0]), result);
    }

    @Override
    public void runTask(EngineModel engineModel) {
        Map<String, Object> custom = engineModel.getCustom();
        // The policy org lookup runs even when orglist is already present, because Java evaluates
        // the argument first, but putIfAbsent keeps an existing list.
        custom.putIfAbsent("orglist", PolicyService.getOrgIdsByYearPolicy(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate()));
        Boolean isYearBranch = (Boolean) custom.getOrDefault("isYearBranch", Boolean.FALSE);
        // A missing flag defaults to false, and an explicit null is also treated as false.
        if (isYearBranch != null && isYearBranch) {
            // Old engine data is deleted before the engine runs, so a rerun replaces the data. Any
            // throwable marks the transaction for rollback and is rethrown, while calcSummery runs
            // inside the transaction scope but outside that catch.
            try (TXHandle h = TX.required()) {
                try {
                    BranchTaxpayEngine branchTaxpayEngine = new BranchTaxpayEngine();
                    branchTaxpayEngine.deleteData(engineModel);
                    branchTaxpayEngine.runEngine(engineModel);
                } catch (Throwable t) {
                    h.markRollback();
                    throw t;
                }
                new BranchCalcPagePlugin().calcSummery(custom);
            }
        } else {
            // On this path the delete and the engine run happen outside a transaction; only the
            // saving of the collected details below is transactional.
            YearAccEngine yearAccEngine = new YearAccEngine();
            yearAccEngine.deleteData(engineModel);
            yearAccEngine.runEngine(engineModel);
            CopyOnWriteArrayList<List<DynamicObject>> saveDetails = yearAccEngine.getSaveDetails();
            try (TXHandle h = TX.required()) {
                try {
                    // Each collected list is saved as one batch, and a failure in any batch rolls
                    // back all of them.
                    saveDetails.stream().forEach(s -> SaveServiceHelper.save(s.toArray(new DynamicObject[s.size()])));
                } catch (Throwable t) {
                    h.markRollback();
                    throw t;
                }
            }
            // Observers are notified only after the save block has closed without an exception.
            new CalcSummery().notifyObservers(engineModel.getCustom());
        }
    }

    private DataResultVo existSummeryDraft(String orgId, Date skssqq, Date skssqz, Date executeTime) {
        //判断汇算周期内有无总机构申报记录
        DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId), skssqq, skssqz, "3", "qysds", null);
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return DataResultVo.fail(ResManager.loadKDString("分支机构对应的总机构不存在。", "HjDraftHandlerService_4", "taxc-tccit", new Object[0]));
        }
        String parentOrgId = dynamicObjects.get(0).getString("collectorg");
        // The parent is checked as the declaration category with batch type draft, and it reuses
        // the branch's period so the resolved template type matches that period.
        DataResultVo dataResultVo = hjDeclareHandlerService.checkBeforeRun(parentOrgId,"qysdsnb", "draft");
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        dataResultVo = hjDeclareHandlerService.initDateAndType(parentOrgId, skssqq, skssqz, executeTime);
        if (!dataResultVo.getSuccess()) {
            return dataResultVo;
        }
        //判断总机构申报表是否已存在
        DynamicObject dyo = YbnsrService.queryYbnsr(parentOrgId, ((TaxableListDto) dataResultVo.getData()).getTemplatetype(), DateUtils.format(skssqq), DateUtils.format(skssqz), null);
        if (dyo == null) {
            return DataResultVo.fail(ResManager.loadKDString("分支机构底稿从总机构申报表取数，由于总机构申报表未生成，分支机构底稿暂不生成。", "HjDraftHandlerService_5", "taxc-tccit", new Object[0]));
        }

        return DataResultVo.success("ok");
    }

}
