/*
 * Validates an organisation and prepares its enterprise income tax prepayment draft, then runs the
 * draft calculation inside a transaction. checkBeforeRun checks the parameters. initDateAndType
 * works out the filing period from the organisation's tax card and the execution time, and rejects
 * organisations that cannot take a draft. initData builds on that result to create the policy and
 * the draft header. runTask runs the seasonal engine and then one of two summary calculations. The
 * instance field dateRangeVo is shared state: initDateAndType writes it and initData reads it
 * afterwards, so the period always comes from the most recent initDateAndType call on this
 * instance.
 */
package kd.taxc.tccit.business.batch.impl.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.batch.IBatchHandler;
import kd.taxc.tccit.business.batch.OrgHelperService;
import kd.taxc.tccit.business.batch.ParamsCheckService;
import kd.taxc.tccit.business.batch.PolicyService;
import kd.taxc.tccit.business.batch.impl.YjBatchDraftService;
import kd.taxc.tccit.business.draft.DraftMainService;
import kd.taxc.tccit.business.engine.refactoring.handler.SeasonalDraftEngineHandler;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.DateRangeVo;
import kd.taxc.tccit.business.taxbook.BranchTaxbookBusinessService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.formplugin.seasonal.SeasonalCalcPagePlugin;
import kd.taxc.tccit.formplugin.seasonal.SecSeasonalCalcPagePlugin;

/**
 * 所得税预缴申报底稿引擎
 */
public class YjDraftHandlerService implements IBatchHandler {

	private static final Log LOGGER = LogFactory.getLog(YjDraftHandlerService.class);
	/**
	 * These service instances are static, so every handler instance shares the same objects.
	 */
	private static ParamsCheckService paramsCheckService = new ParamsCheckService();
	private static IBatchDraftService yjBatchDraftService = new YjBatchDraftService();
	private static OrgHelperService orgHelperService = new OrgHelperService();
	private static YjDeclareHandlerService yjDeclareHandlerService = new YjDeclareHandlerService();

	/**
	 * This holds the current and previous period. initDateAndType replaces it, and initData reads
	 * its last-period dates as well as its current dates.
	 */
	private DateRangeVo dateRangeVo = new DateRangeVo();

	@Override
	public DataResultVo checkBeforeRun(String orgId, String category, String batchType) {
		return paramsCheckService.check(orgId, category, batchType);
	}

	@Override
	public DataResultVo initDateAndType(String orgId, Date skssqq, Date skssqz, Date executeTime) {
		// 返回的数据+结果
		Map<String, Object> successInfo = new HashMap<>(16);
		// 组织id
		successInfo.put("orgid", orgId);
		// 查询主体信息
		DynamicObject taxMain = orgHelperService.findTaxMain(Long.parseLong(orgId));
		// Early failures carry the successInfo map so the caller still receives the orgid.
		if (taxMain == null) {
			return DataResultVo.fail(
					String.format(ResManager.loadKDString("纳税主体信息表中不存在该orgid：%s。", "YjDraftHandlerService_0", "taxc-tccit", new Object[0]), orgId),
					successInfo);
		}
		DynamicObject taxInfos = orgHelperService.findTaxInfos(taxMain, "qysds");
		if (taxInfos == null) {
			return DataResultVo.fail(ResManager.loadKDString(
					"该组织不存在“企业所得税”税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中的“申报项信息”启用税种卡片。",
					"YjDraftHandlerService_1", "taxc-tccit", new Object[0]), successInfo);
		}
		// Organisations with levy type "hdzs" are refused here, before any period is calculated.
		if ("hdzs".equals(taxInfos.getString("levytype"))) {
			return DataResultVo.fail(ResManager.loadKDString("“核定征收组织”暂不支持通过工作台生成数据。", "YjDraftHandlerService_2", "taxc-tccit", new Object[0]), successInfo);
		}
		// 非居民不支持生成底稿
		if ("fjmqy".equals(taxInfos.getString("residenttype"))) {
			return DataResultVo.fail(ResManager.loadKDString("非居民企业暂不支持生成底稿数据。", "YjDraftHandlerService_3", "taxc-tccit", new Object[0]), successInfo);
		}
		// 根据预缴方式计算 起止日期
		String deadline = taxInfos.getString("deadline");
		// A deadline of "ajsb" gives a season range; any other value, including null, gives a
		// month range.
		dateRangeVo = DateRangeUtils.initStartAndEndDate("ajsb".equals(deadline) ? "season" : "month", executeTime);
		successInfo.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
		successInfo.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));
		// 判断所得税组织是否三级分支机构
		Boolean islevel3 = orgHelperService.isFzGroup(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()));
		if (islevel3) {
			return DataResultVo.fail(ResManager.loadKDString("该组织为三级分支机构，无需生成企业所得税预缴申报底稿数据。", "YjDraftHandlerService_4", "taxc-tccit", new Object[0]), successInfo);
		}
		// 判断是否存在重复申报数据
		DataResultVo hasIntersection = DraftMainService.hasIntersection(orgId, DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()), "nssb");
		// This failure passes on only the message from hasIntersection and drops successInfo.
		if (!hasIntersection.getSuccess()) {
			return DataResultVo.fail(hasIntersection.getMessage());
		}
		// On success the data is a TaxableListDto, not the successInfo map, which is discarded.
		TaxableListDto taxableListDto = new TaxableListDto();
		taxableListDto.setSkssqq(dateRangeVo.getStartDate());
		taxableListDto.setSkssqz(dateRangeVo.getEndDate());
		taxableListDto.setOrg(Long.parseLong(orgId));
		return DataResultVo.success("success", taxableListDto);
	}

	@Override
	public DataResultVo initData(String orgId, Date startdate, Date enddate, Date executeTime) {
		// 初始化基本信息
		DataResultVo dataResultVo = initDateAndType(orgId, null, null, executeTime);
		if (!dataResultVo.getSuccess()) {
			return dataResultVo;
		}
		TaxableListDto taxableListDto = (TaxableListDto) dataResultVo.getData();
		if (taxableListDto == null) {
			return DataResultVo.fail("initDateAndType not get data");
		}
		// 返回的数据+结果
		Map<String, Object> successInfo = new HashMap<>(16);
		// 组织id
		successInfo.put("orgid", orgId);
		// 开始日期
		successInfo.put("skssqq", DateUtils.format(dateRangeVo.getStartDate()));
		// 结束日期
		successInfo.put("skssqz", DateUtils.format(dateRangeVo.getEndDate()));
		// The previous-period dates from dateRangeVo are checked here. Policy and draft creation
		// run only when this check succeeds; otherwise its own result is returned with successInfo
		// attached.
		DataResultVo existLastData = yjBatchDraftService.isExistLastData(Long.parseLong(orgId), dateRangeVo.getStartDate(),
				dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());

		if (existLastData.getSuccess()) {
			// 如果组织是分支机构，且总机构申报表未生成，分支机构无法生成申报底稿
			DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId),
					dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), "3", "qysds", null);
			// The head-office declaration check runs only when the first declaration row has
			// shareid set to true. An empty or null collection skips it.
			if (dynamicObjects != null && dynamicObjects.size() > 0
					&& dynamicObjects.get(0).getBoolean("shareid")) {
				DataResultVo checkExists = existSummeryDraft(orgId, dateRangeVo.getStartDate(), dateRangeVo.getEndDate(), executeTime);
				if (!checkExists.getSuccess()) {
					return checkExists;
				}
			}
			DataResultVo policyResult = yjBatchDraftService.createPolicyNew(Long.parseLong(orgId), dateRangeVo.getStartDate(),
					dateRangeVo.getEndDate(), dateRangeVo.getLastStartDate(), dateRangeVo.getLastEndDate());
			if (!policyResult.getSuccess()) {
				return policyResult;
			}
			successInfo.put("policy", policyResult.getData());
			DynamicObject policy = (DynamicObject) policyResult.getData();
			// A policy without a declaretype property yields an empty string rather than an error.
			String declareType = policy.containsProperty("declaretype") ? policy.getString("declaretype") : "";
			DataResultVo checkResultVo = BranchTaxbookBusinessService.checkBrankShareByFtbs(declareType, orgId,
					DateUtils.format(dateRangeVo.getStartDate()), DateUtils.format(dateRangeVo.getEndDate()));
			if (!checkResultVo.getSuccess()) {
				return checkResultVo;
			}
			String levytype = policy.containsProperty("levytype") ? policy.getString("levytype") : "";
			successInfo.put("levytype", levytype);
			// The draft header is created before the message check below. A non-blank message from
			// the share check therefore returns after the header exists, with successInfo but
			// without itemchoiceentity.
			yjBatchDraftService.createDraftMain(Long.parseLong(orgId), "", dateRangeVo.getStartDate(), dateRangeVo.getEndDate());
			if (StringUtil.isNotBlank(checkResultVo.getMessage())) {
				checkResultVo.setData(successInfo);
				return checkResultVo;
			}
			// 保存项目选择页面的数据
			DynamicObjectCollection itemchoiceentity = ((DynamicObject) policyResult.getData()).getDynamicObjectCollection("itemchoiceentity");
			successInfo.put("itemchoiceentity", itemchoiceentity);
			return DataResultVo.success(ResManager.loadKDString("企业所得税预缴申报底稿政策运维数据创建成功。", "YjDraftHandlerService_5", "taxc-tccit", new Object[0]), successInfo);
		}
		existLastData.setData(successInfo);
		return existLastData;
	}

	/**
	 * This takes the collecting organisation from the first declaration row and runs the declare
	 * handler's checkBeforeRun and initDateAndType for it. It then uses the template type from
	 * that result to look up the head office's declaration. The method fails if there is no row,
	 * if either call fails, or if no declaration is found.
	 */
	private DataResultVo existSummeryDraft(String orgId, Date skssqq, Date skssqz, Date executeTime) {
		// 核实总机构组织存在对应的申报表
		DynamicObjectCollection dynamicObjects = orgHelperService.queryOrgDeclaration(Long.parseLong(orgId), skssqq,
                skssqz, "3", "qysds", null);
		if (CollectionUtils.isEmpty(dynamicObjects)) {
			return DataResultVo.fail(ResManager.loadKDString("分支机构对应的总机构不存在。", "YjDraftHandlerService_6", "taxc-tccit", new Object[0]));
		}
		String parentOrgId = dynamicObjects.get(0).getString("collectorg");
		DataResultVo dataResultVo = yjDeclareHandlerService.checkBeforeRun(parentOrgId, "qysdsjb", "draft");
		if (!dataResultVo.getSuccess()) {
			return dataResultVo;
		}
		// 获取申报数据
		dataResultVo = yjDeclareHandlerService.initDateAndType(parentOrgId, skssqq, skssqz, executeTime);
		if (!dataResultVo.getSuccess()) {
			return dataResultVo;
		}
		DynamicObject dyo = YbnsrService.queryYbnsr(parentOrgId, ((TaxableListDto) dataResultVo.getData()).getTemplatetype(),
				DateUtils.format(skssqq), DateUtils.format(skssqz), null);
		if (dyo == null) {
			return DataResultVo.fail(ResManager.loadKDString("分支机构底稿从总机构申报表取数，由于总机构申报表未生成，分支机构底稿暂不生成。",
					"YjDraftHandlerService_7", "taxc-tccit", new Object[0]));
		}
		return DataResultVo.success("ok");
	}

	@Override
	public void runTask(EngineModel engineModel) {
		// 事务（不要删除）
		try (TXHandle txHandle = TX.required();) {
			try {
				String orgId = engineModel.getOrgId();
				String skssqq = engineModel.getStartDate();
				String skssqz = engineModel.getEndDate();
				// putIfAbsent keeps an orglist the caller has already supplied, and computes one
				// from the seasonal policy only when none is present.
				engineModel.getCustom().putIfAbsent("orglist", PolicyService.getOrgIdsBySeaSonalPolicy(orgId, skssqq, skssqz));

				SeasonalDraftEngineHandler seasonalDraftEngineHandler = new SeasonalDraftEngineHandler();
				// The seasonal engine runs before the summary calculation, so its output is
				// available to calcSummery.
				seasonalDraftEngineHandler.run(engineModel);
				// 初始化参数
				Map<String, Object> params = new HashMap<>(16);
				params.put("orgid", orgId);
				params.put("skssqq", skssqq);
				params.put("skssqz", skssqz);
				params.put("draftpurpose", "nssb");

				// levytype is read from the custom map after the engine has run. If it is missing,
				// the value is "" and the old calculation is used.
				String levytype = String.valueOf(engineModel.getCustom().getOrDefault("levytype", ""));
				LOGGER.info("所得税预缴申报底稿引擎执行--- levytype:{}",levytype);
				// 查账征收且所属期止不早于2025-09-30时使用新版计算逻辑
				boolean isNewDraftDate = "czzs".equals(levytype) && !DateUtils.stringToDate2("2025-09-30").after(DateUtils.stringToDate2(skssqz));
				if (isNewDraftDate) {
					// 执行底稿引擎汇总
					LOGGER.info("所得税预缴申报底稿引擎执行--- 新版本");
					SecSeasonalCalcPagePlugin calcPagePlugin = new SecSeasonalCalcPagePlugin();
					calcPagePlugin.calcSummery(params);
				} else {
					// 执行底稿引擎汇总
					LOGGER.info("所得税预缴申报底稿引擎执行--- 旧版本");
					SeasonalCalcPagePlugin calcPagePlugin = new SeasonalCalcPagePlugin();
					calcPagePlugin.calcSummery(params);
				}
				// The status changes only after the summary succeeds; an exception above skips
				// this call.
				StatusUtils.updateStatus("draft_qysdsjb", engineModel.getOrgId(), engineModel.getStartDate(),
						engineModel.getEndDate(), "3", "nssb");
				LOGGER.info("所得税预缴申报底稿引擎执行成功");
			} catch (Throwable e) {
				LOGGER.error("所得税预缴申报底稿引擎执行失败", e);
				// The transaction is marked for rollback before the exception is rethrown. Data
				// written by the engine and the summary is undone, and the caller still sees the
				// failure.
				txHandle.markRollback();
				throw e;
			}
		}
	}
}
