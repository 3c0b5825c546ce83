/*
 * Generates the quarterly corporate income tax draft for one organisation and period in a single
 * run. execute rejects the run unless the org, overlap, branch-share and previous-draft checks
 * pass. It then clears the data of every engine in the list, rebuilds and saves the seasonal
 * policy, and either empties the existing draft's entries or creates a new draft. Finally, a new
 * engine model, filled from the saved policy, is passed to the draft task service.
 */
package kd.taxc.tccit.business.onekeygenerate.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.PolicyService;
import kd.taxc.tccit.business.batch.impl.YjBatchDraftService;
import kd.taxc.tccit.business.batch.impl.handler.YjDraftHandlerService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.factory.DraftEngineBuilder;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DraftEntityUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;
import kd.taxc.tccit.formplugin.seasonal.SeasonalPolicyEdit;
import kd.taxc.tccit.formplugin.seasonal.SecSeasonalCalcPagePlugin;

/**
 * @Description: 企业所得税季报一键生成
 */
public class QysdsjbHandler extends AbstractEngineHandler {
	public static final String LEVYTYPE = "levytype";
	private static final String ORGLIST = "orglist";
	private static final String DECLARETYPE = "declaretype";
	private static final String DRAFTPURPOSE = "draftpurpose";
	private static final String SKSSQQ = "skssqq";
	private static final String SKSSQZ = "skssqz";
	private static final String ORGID = "orgid";
	/**
	 * Both services are created per handler instance; createSeasonalPolicy and execute use them.
	 */
	private YjBatchDraftService yjBatchDraftService = new YjBatchDraftService();
	private YjDraftHandlerService yjDraftHandlerService = new YjDraftHandlerService();

	/**
	 * Runs validation, cleanup, policy rebuild, draft reset and task start in that order. Any
	 * failed check throws KDBizException before anything is deleted.
	 */
	public void execute(EngineModel engineModel) {
		String orgId = engineModel.getOrgId();
		String startDate = engineModel.getStartDate();
		String endDate = engineModel.getEndDate();
		String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE,"nssb");//获取草稿用途
		//检验组织是否为分支机构,分支机构不需要走季报底稿
		boolean fzjg = OrgGroupService.isFzjg(Long.parseLong(orgId),DateUtils.stringToDate(endDate));
		// The check uses the period end date, so an org's status at the last day of the period
		// decides the outcome.
		if(fzjg) {
			throw new KDBizException(ResManager.loadKDString("当前组织为分支机构，无需编制底稿。",
					"QysdsjbHandler_0", "taxc-tccit", new Object[0]));
		}
		DataResultVo dataResultVo = DraftMainService.hasIntersection(orgId, startDate, endDate, draftpurpose);
		if(!dataResultVo.getSuccess()) {
			// A failed overlap check carries the "hasIntersection" error code, so handlers can
			// tell it apart from the plain-message failures below.
			throw new KDBizException(new ErrorCode("hasIntersection", dataResultVo.getMessage()));
		}
		//预校验 checkBranchShare
		DataResultVo checkResultVo = BranchTaxbookBusinessService.checkBrankShareByFtbs(engineModel.getDeclareType(),orgId,startDate,endDate);
		if(!checkResultVo.getSuccess()) {
			throw new KDBizException(checkResultVo.getMessage());
		}

		InitSeasonalPolicyVo initSeasonalPolicyVo = SeasonalPolicyService.initSeasonalPolicy(Long.parseLong(orgId), DateUtils.stringToDate(startDate),DateUtils.stringToDate(endDate), draftpurpose);
		// The "need_show_confirm" code marks this case separately from other failures. Generation
		// stops here when no previous draft exists.
		if(!initSeasonalPolicyVo.getExistsPreviousDraft()){
			throw new KDBizException(new ErrorCode("need_show_confirm", ResManager.loadKDString("请前往底稿编制界面录入“从业人数”。","QysdsjbHandler_1", "taxc-tccit", new Object[0])));
		}
		// Every engine deletes its own data for the period before the policy and draft are
		// rebuilt, so a rerun starts from empty engine data.
		getEngineList(engineModel).forEach(e -> e.deleteData(engineModel));
		DynamicObject policy = createSeasonalPolicy(engineModel, initSeasonalPolicyVo);
		String templatetype = TemplateEnum.getEnumByDeclareType(engineModel.getDeclareType(), draftpurpose).getDraftType();
		DynamicObject dgobject = StatusUtils.queryOne(templatetype, orgId, startDate, endDate, draftpurpose);
		// An existing draft is kept but reset: ismodified goes to 0 and its entry rows are
		// cleared, so the task can refill it. Otherwise a new draft status record is created and
		// numbered.
		if (dgobject != null) {
			String entity = DraftEntityUtils.getEntityByDraftPurpose(draftpurpose);
			DynamicObject object = BusinessDataServiceHelper.loadSingle(dgobject.get("id"), entity);
			object.set("ismodified", 0);
			DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
			entryentity.clear();
			SaveServiceHelper.save(new DynamicObject[]{object});
		} else {
			createDraftBill(engineModel);
			updateDraftCodeNumber(engineModel, templatetype);
		}
		// The task gets a fresh model built from the saved policy, not the caller's model, so its
		// custom values come from the policy.
		yjDraftHandlerService.runTask(createEngineModel(engineModel,policy));
	}

	@Override
	public void deleteSeasonalPolicy(EngineModel engineModel) {
		//删除季度预缴政策表
		String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE,"nssb");//获取草稿用途
		SeasonalPolicyService.delete(engineModel.getOrgId(),engineModel.getStartDate(),engineModel.getEndDate(),draftpurpose);
	}

	/**
	 * Builds the new policy from the init result and the previous period's policy, then replaces
	 * any stored policy for this period and saves it.
	 */
	public DynamicObject createSeasonalPolicy(EngineModel engineModel, InitSeasonalPolicyVo initSeasonalPolicyVo) {
		String orgId = engineModel.getOrgId();
		String startDate = engineModel.getStartDate();
		String endDate = engineModel.getEndDate();
		String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
		Date lastStartDate;
		Date lastEndDate;
		// For a monthly period, the previous period runs from one month before the start to the
		// day before the start. For a quarterly period, it runs from three months before the start
		// to the last day of the quarter three months before the end. For example, a
		// second-quarter period looks back to the first quarter.
		if ("month".equals(taxLimit)) {
			lastStartDate = DateUtils.addMonth(DateUtils.stringToDate(startDate), -1);
			lastEndDate = DateUtils.trunc(new Date(DateUtils.stringToDate(startDate).getTime() - 1L));
		}else{
			lastStartDate = DateUtils.addMonth(DateUtils.stringToDate(startDate), -3);
			lastEndDate = DateUtils.trunc(DateUtils.getLastDateOfSeason(DateUtils.addMonth(DateUtils.stringToDate(endDate), -3)));
		}
		// The previous policy is always looked up with purpose "nssb", whatever draftpurpose this
		// run uses.
		DynamicObject lastPolicy = SeasonalPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId)), lastStartDate,lastEndDate,"nssb");
		String declareType = yjBatchDraftService.initDeclareCompanyType(Long.parseLong(orgId),DateUtils.stringToDate(endDate));
		DynamicObject policy = yjBatchDraftService.contractPolicy(initSeasonalPolicyVo,Long.parseLong(orgId),DateUtils.stringToDate(startDate),DateUtils.stringToDate(endDate),lastPolicy,declareType);
		//删除季度预缴政策表
		this.deleteSeasonalPolicy(engineModel);
		SaveServiceHelper.save(new DynamicObject[]{policy});
		return policy;
	}

	//删除底稿
	public void deleteDraftBill(EngineModel engineModel) {
		String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE,"nssb");//获取草稿用途
		String declareType = engineModel.getDeclareType();
		String draftType = TemplateEnum.getEnumByDeclareType(declareType,draftpurpose).getDraftType();
		// The draft type is resolved from the declare type and purpose, exactly as in
		// createDraftBill, so delete and create address the same draft.
		StatusUtils.delete(draftType, engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(),draftpurpose);
	}

	//创建底稿
	public DynamicObject createDraftBill(EngineModel engineModel) {
		String draftpurpose = (String) engineModel.getCustom().getOrDefault(DRAFTPURPOSE,"nssb");//获取草稿用途
		String declareType = engineModel.getDeclareType();
		String draftType = TemplateEnum.getEnumByDeclareType(declareType,draftpurpose).getDraftType();
		// The org id is passed twice, and the status comes from getStatus.
		return  StatusUtils.createStatus(draftType,
				engineModel.getOrgId(),
				engineModel.getStartDate(),
				engineModel.getEndDate(),
				this.getStatus(),draftpurpose,engineModel.getOrgId());
	}
    public List<IEngine> getEngineList(EngineModel engineModel) {
    	String skssqz = engineModel.getEndDate();
    	String levytype = String.valueOf(engineModel.getCustom().getOrDefault(QysdsjbHandler.LEVYTYPE,""));
    	List<IEngine> iEngines = null;
    	// The newer engine set is chosen only when levytype is "czzs" and the period end is on or
    	// after a fixed cutoff date. Every other case, including a missing levytype (treated as an
    	// empty string), takes the older set.
    	boolean isNewDraftDate = "czzs".equals(levytype) && !DateUtils.stringToDate2("2025-09-30").after(DateUtils.stringToDate2(skssqz));
    	if (isNewDraftDate) {
			iEngines = DraftEngineBuilder.initTccitSeasonalIEngine2025();
			iEngines.add(new SecSeasonalCalcPagePlugin());
		}else {
			iEngines =DraftEngineBuilder.initTccitSeasonalIEngine();
			iEngines.add(new SeasonalCalcPagePlugin());
		}
    	// SeasonalPolicyEdit is appended last in both branches, after the calculation page plugin.
    	iEngines.add(new SeasonalPolicyEdit());
		return iEngines;
	}

	@Override
	protected String getStatus() {
		// The status is the number of quarterly tax steps, written as a string.
		int size = TaxStepsConstant.getTccitSeasonal().size();
		return String.valueOf(size);
	}

	@Override
	public String getDraftNumberPrefix(EngineModel model,String draftType) {
		Map<String, Object> customParams = model.getCustom();
		String draftpurpose = (String) customParams.getOrDefault(DRAFTPURPOSE,"nssb");
		String orgId = model.getOrgId();
		String endDate = model.getEndDate();
		String billType = DeclareCompanyTypeService.getDgType(orgId,endDate,"seasonal");
		// Purpose "sjjt" gives "EITACCURE-" plus the bill type; any other purpose gives "CIT-"
		// plus the bill type.
		return "sjjt". equals(draftpurpose)?"EITACCURE-" + billType:"CIT-"+billType;
	}

	private EngineModel createEngineModel(EngineModel engineModel, DynamicObject policy) {
		// Only the org and dates are copied. The declare type, levy type and purpose reach the
		// task through the custom map built from the policy.
		EngineModel innerEngineModel = new EngineModel(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate());
		innerEngineModel.getCustom().putAll(createCustomMap(innerEngineModel, policy));
		return innerEngineModel;
	}

	/**
	 * 组装参数，有需求放在policy里
	 * @param engineModel 组装参数
	 * @param policy 政策
	 * @return 参数
	 */
	@Override
	protected Map<String, Object> createCustomMap(EngineModel engineModel, DynamicObject policy) {
		Map<String, Object> customParams = new HashMap<>(16);
		customParams.put(ORGID, engineModel.getOrgId());
		customParams.put(SKSSQQ, engineModel.getStartDate());
		customParams.put(SKSSQZ, engineModel.getEndDate());
		// The org list for the task comes from the seasonal-policy lookup for the same org and
		// period.
		List<Object> orgList = PolicyService.getOrgIdsBySeaSonalPolicy(engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate());
		customParams.put(ORGLIST, orgList);
		customParams.put(DECLARETYPE, policy.getString(DECLARETYPE));
		customParams.put(LEVYTYPE, policy.getString(LEVYTYPE));
		customParams.put(DRAFTPURPOSE, policy.getString(DRAFTPURPOSE));
		customParams.put("policy", policy);
		return customParams;
	}

	@Override
	public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
		// Business exceptions are only shown to the user as an error notification. Nothing is
		// rethrown or logged here.
		view.showErrorNotification(exception.getMessage());

	}

}
