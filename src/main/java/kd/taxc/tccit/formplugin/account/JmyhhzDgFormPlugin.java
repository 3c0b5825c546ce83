/*
 * Builds and shows reduction summary rows for one organization and tax period, stored in
 * tccit_jmyhhz_summary; the orgid, skssqq and skssqz custom parameters arrive as strings. The
 * taxable amount is the zzqcurrent field of tccit_dg_a100000_7_sum. A policy confirmation record
 * supplies the cards (apitude entries) and default allocation ratios, and in the branch tested
 * against "210" the apportion summary adds one group of rows per branch. Each card becomes one
 * row: the allocated amount is the taxable amount times an allocation rate, and the reduction
 * amount is that times a rate chosen by card company type. The form may recompute and save these
 * rows before initData copies the saved rows into the entryentity grid, and the observer hooks
 * recompute, return or delete the same rows without a form.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.HznsqySeftSummaryService;
import kd.taxc.tccit.business.org.BastaxTaxOrgService;

/**
 * Serves both as a form plugin and as a calculation node. The form events fill the grid, while
 * calcSummery, calcSummaryResult and deleteData run the same logic from outside the form.
 */
public class JmyhhzDgFormPlugin extends AbstractEngine implements Observer {
	private static final Log LOGGER = LogFactory.getLog(JmyhhzDgFormPlugin.class);
	
	private static final String TAXORGNAME="taxorgname";
	private static final String COMPANYTYPE="companytype";
	private static final String FTRATE="ftrate";
	private static final String FTSDE="ftsde";
	private static final String JMRATE="jmrate";
	private static final String JMSE="jmse";
	private static final String YNSSDE="ynssde";
	/**
	 * POLICY_CONFIRM and TCCIT_POLICY_CONFIRM hold the same entity name. The first is used for
	 * queries and loads, the second when deserializing a policy passed in as a parameter.
	 */
	private static final String  POLICY_CONFIRM="tccit_policy_confirm";
	/**
	 * Holds one computed row per card, organization and period; both the save in calc and the
	 * reload in initData work on it.
	 */
	private static final String  ENTITY = "tccit_jmyhhz_summary";
	private static final String ORGID = "orgid";
	private static final String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The parameters carry the org id as a string, so a missing orgid makes Long.parseLong
		// throw before anything is queried.
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// The taxable amount is shown whether or not a recalculation follows.
		BigDecimal ynssde = this.getYnssde(orgid, skssqq, skssqz);
		this.getModel().setValue(YNSSDE, ynssde);

		// Recalculation replaces the saved rows for the period, so it has to finish before
		// initData reads them back.
		boolean canReCalc = canReCalc(customParams);
		if (canReCalc) {
			calc(customParams);
		}

		// Shows freshly saved rows when calc ran, and previously stored rows otherwise.
		this.initData();
	}

	/**
	 * Computes the rows and persists them; an empty result is returned without a save call.
	 */
	private DynamicObjectCollection calc(Map<String, Object> customParams) {
		DynamicObjectCollection sum = getCalSumResult(customParams);
		// 保存汇总结果
		if (!CollectionUtils.isEmpty(sum)) {
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		}
		return sum;
	}

	/**
	 * Computes rows without saving them. The policy comes from the serialized policyComfirmData
	 * parameter when that is non-blank, and otherwise from a lookup by org and period. With no
	 * policy, or a declare type matching neither branch, the result is empty.
	 */
	private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// 清除之前保存的汇总数据
		clearCurrentPeriod(customParams,orgid, skssqq, skssqz, ENTITY, null);
		// 查询减免优惠政策维护，获取适用卡片
		String policyComfirmData = (String) customParams.getOrDefault("policyComfirmData", "");
		LOGGER.info("减免优惠汇总底稿policyComfirmData："+policyComfirmData);
		DynamicObject tccitPolicy;
		if(StringUtils.isNotBlank(policyComfirmData)){
			tccitPolicy = DynamicObjectUtils.serializeToDataEntity(policyComfirmData, TCCIT_POLICY_CONFIRM);
		}else{
			tccitPolicy = findTccitPolicy(orgid,skssqq,skssqz);
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();
		// Under a participating group scheme, ratios come from the branch information of the
		// latest prepayment declaration, keyed by unified social credit code. The head org's own
		// ratio is its entry in that map, or zero when it is absent.
		boolean participation = isParticipation(orgid, skssqq);
		Map<String, BigDecimal> fpblMap = Collections.emptyMap();
		BigDecimal otherRate = BigDecimal.ZERO;
		if (participation) {
			fpblMap = getFpblFromFzjgxx(customParams);
			String zjgCode = HznsqySeftSummaryService.getUnifiedSocialCreditCode(orgid);
			otherRate = fpblMap.getOrDefault(zjgCode, BigDecimal.ZERO);
		}
		if (tccitPolicy != null) {
			String declaretype = tccitPolicy.getString("declaretype");
			// 这些申报类型无分支机构
			if (Lists.newArrayList("100", "220", "230").contains(declaretype)) {
				// These types produce rows only for the org itself, with rate 1, so a taxable
				// amount of 1000 gives ftsde 1000 on every card.
				List<DynamicObject> cards = this.findCard(tccitPolicy);
				BigDecimal value = this.getYnssde(orgid, skssqq, skssqz);
				sum = this.createRow(value, orgid, skssqq, skssqz, orgid,
						getTaxOrgName(tccitPolicy.getDynamicObject("orgid").getLong("id")), cards,
						new BigDecimal("1"));
			}
			// type为总机构，则涉及分支机构
			else if ("210".contains(declaretype)) {
				List<DynamicObject> cards = this.findCard(tccitPolicy);
				// Year-end apportion rows of the other tax orgs under this org; see
				// findBranchOrgId.
				DynamicObjectCollection apportionSummary = this.findBranchOrgId(orgid, skssqq);
				// Looks for an apportion row belonging to the head org itself. Whether it is found
				// also decides which rate rule the branch loop below applies.
				Optional<DynamicObject> org = apportionSummary.stream()
						.filter(e -> e.getLong("taxorg") == orgid.longValue()).findFirst();
				BigDecimal value = this.getYnssde(orgid, skssqq, skssqz);
				// 该总机构数据
				BigDecimal rate;
				// Head rate precedence: the participation ratio first, then the head's apportion
				// rate (null read as zero), then the policy's zjgftbl plus czjzfpbl. Those two
				// default to 0.5 and 0.25, giving 0.75 when the policy leaves both blank.
				if (participation) {
					rate = otherRate;
				} else if (org.isPresent()) {
					rate = org.get().getBigDecimal("rate") != null ? org.get().getBigDecimal("rate") : BigDecimal.ZERO;
				} else {
					rate = getRate(orgid, skssqz,"zjgftbl",tccitPolicy).add(getRate(orgid, skssqz,"czjzfpbl",tccitPolicy));
				}
				sum = this.createRow(value, orgid, skssqq, skssqz, orgid,
						getTaxOrgName(tccitPolicy.getDynamicObject("orgid").getLong("id")), cards, rate);
				// Branch rows are appended only when apportion rows exist. Each branch reuses the
				// head's taxable amount and differs only in rate and cards.
				if (!CollectionUtils.isEmpty(apportionSummary)) {
					List<Long> branchOrgId = apportionSummary.stream().map(s -> s.getLong("taxorg"))
							.collect(Collectors.toList());
					List<DynamicObject> findCardList = findCard(tccitPolicy);
					BigDecimal fzjgftbl;
					// The branch share from the policy, or 0.25 when it is blank.
					fzjgftbl = getRate(orgid, skssqz,"fzjgftbl",tccitPolicy);
					// 分支机构
					for (Long fzOrgId : branchOrgId) {
						// Tax org id 0 uses the policy's cards; any other branch uses its own
						// cards valid for the period, from listCard.
						List<DynamicObject> listCard = fzOrgId == 0 ? findCardList
								: this.listCard(fzOrgId, skssqq, skssqz);
						// The id was taken from apportionSummary, so a row is found. If a tax org
						// id repeats, each pass takes the first matching row and emits another
						// group of rows.
						Optional<DynamicObject> optional = apportionSummary.stream()
								.filter(s -> s.getLong("taxorg") == fzOrgId.longValue()).findFirst();
						if (optional.isPresent()) {
							DynamicObject filterObj = optional.get();
							String taxorgname = filterObj.getString("taxorgname");
							BigDecimal ftrate;
							if (participation) {
								// Looks up the ratio by the branch's code; getFzjgCode supplies
								// the fallbacks.
								String fzCode = getFzjgCode(filterObj, fzOrgId, orgid);
								ftrate = fpblMap.getOrDefault(fzCode, BigDecimal.ZERO);
							} else if (org.isPresent()) {
								ftrate = filterObj.getBigDecimal("rate") != null ? filterObj.getBigDecimal("rate")
										: BigDecimal.ZERO;
							} else {
								// Halves the apportion rate to 10 decimals and then multiplies by
								// twice fzjgftbl, which nets to rate times fzjgftbl. For example,
								// 0.4 with the default 0.25 gives 0.2 × 0.5 = 0.1.
								ftrate = filterObj.getBigDecimal("rate") != null
										? filterObj.getBigDecimal("rate").divide(new BigDecimal("2"), 10,
												BigDecimal.ROUND_HALF_UP)
										: BigDecimal.ZERO;
								ftrate = ftrate.multiply(fzjgftbl.multiply(new BigDecimal(2)));
							}
							DynamicObjectCollection fzSum = this.createRow(value, orgid, skssqq, skssqz, fzOrgId,
									taxorgname, listCard, ftrate);
							sum.addAll(fzSum);
						}
					}
				}
			}
		}
		return sum;
	}

	/**
	 * Returns the taxpayer of the basic tax org, or an empty string when no record is found.
	 */
	private String getTaxOrgName(Long orgId) {
		String taxOrgName = "";
		DynamicObject bastaxTaxorg = BastaxTaxOrgService.getBastaxTaxorg(orgId);
		if (bastaxTaxorg != null) {
			taxOrgName = bastaxTaxorg.getString("taxpayer");
		}
		return taxOrgName;
	}

	/**
	 * 清除指定组织、期间的减免优惠汇总
	 *
	 * @param orgid   组织id
	 * @param skssqq  开始日期
	 * @param skssqz  结束日期
	 */
	private void clearCurrentPeriod(Long orgid,  Date skssqq, Date skssqz) {
        // Matches rows on exact equality of both period dates, so rows saved for an overlapping
        // but different period are kept.
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        DeleteServiceHelper.delete(ENTITY, new QFilter[] { orgFilter, dateFilter });
    }
	
	/**
	 * 查询减免优惠政策维护，获取适用卡片
	 * 
	 * @param orgid  组织内码
	 * @param skssqq 开始时间
	 * @param skssqz 结束时间
	 * @return DynamicObject
	 */
	private DynamicObject findTccitPolicy(Long orgid, Date skssqq, Date skssqz) {
		// The policy must fall inside the period: it starts on or after skssqq and ends on or
		// before DateUtils.getDayLast of skssqz.
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter startDateFilter = new QFilter("startdate", ">=", skssqq);
		QFilter endDateFilter = new QFilter("enddate", "<=", DateUtils.getDayLast(skssqz));
		// queryOne fetches only the id; the full record is then loaded so that findCard can read
		// its apitudeentryentity. Returns null when no policy matches.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(POLICY_CONFIRM, "id,orgid",
				new QFilter[] { orgFilter, startDateFilter, endDateFilter });
		DynamicObject loadSingle = null;
		if (dynamicObject != null) {
			loadSingle = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), POLICY_CONFIRM);
		}
		return loadSingle;
	}

	/**
	 * 创建行数据
	 * 
	 * @param value    应纳所得税额
	 * @param orgid    所属组织
	 * @param skssqq   开始时间
	 * @param skssqz   结束时间
	 * @param cards    适用卡片
	 * @param taxorg   纳税机构
	 * @param ftrate   分摊比例
	 * @return DynamicObjectCollection
	 */
	private DynamicObjectCollection createRow(BigDecimal value, Long orgid, Date skssqq, Date skssqz, Long taxorg,
			String taxorgname, List<DynamicObject> cards, BigDecimal ftrate) {
		// No cards means no rows, even when both the amount and the rate are non-zero.
		if (CollectionUtils.isEmpty(cards)) {
			return new DynamicObjectCollection();
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();
		DynamicObject dgEntry = null;
		// itemno counts 0, 1, 2… within each call, so the head group and every branch group
		// restart at 0.
		int itemNo = 0;
		for (DynamicObject card : cards) {
			dgEntry = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			dgEntry.set("itemno", itemNo);
			// 卡片类型
			dgEntry.set(COMPANYTYPE, card.getDynamicObject(COMPANYTYPE).get("id"));
			// 纳税机构
			dgEntry.set("taxorg", taxorg);
			// 纳税人名称
			dgEntry.set(TAXORGNAME, taxorgname);
			// 分摊比例
			dgEntry.set(FTRATE, ftrate);
			// 分摊所得税额
			BigDecimal ftsde = value.multiply(ftrate);
			// No rounding is applied. For example, 1000 × 0.1 gives 100.0, and jmse then gives
			// 100.0 × 0.25 = 25.000.
			dgEntry.set(FTSDE, ftsde);
			// 减免比例
			BigDecimal jmrate = this.getJmrate(DateUtils.getYearOfDate(skssqq), card, cards);
			// Uses the year of skssqq as the declaration year and passes the full card list,
			// because an FTA001 card's rate depends on an FTA002 card in the same list.
			dgEntry.set(JMRATE, jmrate);
			dgEntry.set(ORGID, orgid);
			dgEntry.set("skssqq", skssqq);
			dgEntry.set("skssqz", skssqz);
			// 减免所得税额
			dgEntry.set(JMSE, ftsde.multiply(jmrate));
			itemNo++;
			sum.add(dgEntry);
		}
		return sum;
	}

	/**
	 * 获取减免比例
	 * 
	 * @param list 所有适用卡片
	 * @return BigDecimal
	*/
	private BigDecimal getJmrate(int declareyear, DynamicObject card, List<DynamicObject> list) {
		// A blank profitmyear counts as year 0, so diff equals the whole declaration year and fits
		// none of the small ranges. A non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		Integer profitmYear = Integer.valueOf((kd.bos.orm.util.StringUtils.isEmpty(card.getString("profitmyear")) ? "0"
				: card.getString("profitmyear")));
		int diff = declareyear - profitmYear;
		DynamicObject companytype = card.getDynamicObject(COMPANYTYPE);
		if (companytype == null) {
			return BigDecimal.ZERO;
		}

		// An FTA001 card alone gets 0.1. Next to an FTA002 card, its rate follows that card's year
		// difference: 0–1 gives 0, 2–4 gives 0.05, and anything else, negatives included, gives
		// 0.1. In a longer list without FTA002 it falls through to zero.
		if ("FTA001".equals(companytype.getString("number"))) {
			if (list.size() == 1) {
				return new BigDecimal("0.1");
			} else {
				Optional<DynamicObject> first = list.stream()
						.filter(s -> s.getDynamicObject(COMPANYTYPE).getString("number").equals("FTA002")).findFirst();
				if (first.isPresent()) {
					DynamicObject dynamicObject = first.get();
					Integer profitmYear2 = Integer
							.valueOf(kd.bos.orm.util.StringUtils.isEmpty(dynamicObject.getString("profitmyear")) ? "0"
									: dynamicObject.getString("profitmyear"));
					if (0 <= declareyear - profitmYear2 && declareyear - profitmYear2 < 2) {
						return new BigDecimal("0");
					} else if (2 <= declareyear - profitmYear2 && declareyear - profitmYear2 <= 4) {
						return new BigDecimal("0.05");
					} else {
						return new BigDecimal("0.1");
					}
				}
			}
		}
		else if ("FTA002".equals(companytype.getString("number"))) {
			// Uses the card's own difference: 0 or 1 gives 0.25, and 2 to 4 gives 0.125 (a profit
			// year three years earlier, for example). Anything else, including a negative
			// difference, gives zero.
			if (0 <= diff && diff < 2) {
				return new BigDecimal("0.25");
			} else if (2 <= diff && diff <= 4) {
				return new BigDecimal("0.125");
			}
			return BigDecimal.ZERO;
		} else if ("FTA003".equals(companytype.getString("number"))) {
			return new BigDecimal("0.25");
		} else if (Lists.newArrayList("FTA004", "FTA005", "FTA006", "FTA007", "FTA008", "FTA009", "FTA013", "FTA014")
				.contains(companytype.getString("number"))) {
			// FTA003 gets a flat 0.25, the eight listed codes get a flat 0.1, and any other code
			// gets zero.
			return new BigDecimal("0.1");
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * 查询适用机构ID
	 * @param orgid 组织id
	 * @param skssqq 申报开始日期
	 */
	private DynamicObjectCollection findBranchOrgId(Long orgid, Date skssqq) {
		//适用年份
		int year = DateUtils.getYearOfDate(skssqq);
		// Excludes the head's own tax org. Keeps rows for skssqq's year that are stored either as
		// the fourth quarter or as the month of December.
		QFilter taxorgFilter = new QFilter("taxorg", "!=", orgid);
		QFilter orgFilter = new QFilter("org", "=", orgid);
		QFilter seasonFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(year+"-10-01")).and(
				new QFilter("skssqz", "=", DateUtils.stringToDate(year+"-12-31")));
		QFilter monthFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(year+"-12-01")).and(
				new QFilter("skssqz", "=", DateUtils.stringToDate(year+"-12-31")));

		// The query sets no ordering; rate is the only field the caller reads for allocation.
		DynamicObjectCollection apportionSummary = QueryServiceHelper.query("tccit_apportion_summary",
				"org, taxorg,taxorgname1,taxorgname,unifiedsocialcode1,unifiedsocialcode,income,emolument,totalassets,rate,year ",
				new QFilter[] { orgFilter, taxorgFilter, seasonFilter.or(monthFilter) });
		return apportionSummary;
	}

	/**
	 * 查询适用卡片
	 * 
	 * @param dynamicObject 减免优惠维护的单据数据
	 * @return List
	 */
	private List<DynamicObject> findCard(DynamicObject dynamicObject) {
		List<DynamicObject> list = new ArrayList<>();
		DynamicObjectCollection apitudeentryentity = dynamicObject.getDynamicObjectCollection("apitudeentryentity");
		// Keeps only entries of apitudetype "3" whose yxsy flag is set, then one entry per company
		// type.
		if (!CollectionUtils.isEmpty(apitudeentryentity)) {
			List<DynamicObject> collect = apitudeentryentity.stream()
					.filter(s -> s.getString("apitudetype").equals("3")).filter(s -> s.getBoolean("yxsy"))
					.collect(Collectors.toList());
			list = removeDuplicate(collect);
		}
		return list;
	}

	private List<DynamicObject> removeDuplicate(List<DynamicObject> collect) {
		List<DynamicObject> list = new ArrayList<>();
		// groupingBy keeps encounter order within each group, so the first entry of a company type
		// wins. The resulting HashMap gives the groups no defined order, and that order becomes
		// the itemno order in createRow.
		Map<String, List<DynamicObject>> companytype = collect.stream()
				.collect(Collectors.groupingBy(s -> s.getString(COMPANYTYPE)));
		for (Map.Entry<String, List<DynamicObject>> entry : companytype.entrySet()) {
			List<DynamicObject> value = entry.getValue();
			if (!CollectionUtils.isEmpty(value)) {
				list.add(value.get(0));
			}
		}
		return list;
	}

	/**
	 * 查询适用卡片
	 * 
	 * @param orgId     组织内码
	 * @param startdate 开始日期
	 * @param enddate   结束日期
	 * @return List
	 */
	public List<DynamicObject> listCard(Long orgId, Date startdate, Date enddate) {
		List<DynamicObject> list = new ArrayList<>();
		// Reads the org's own apitude entries instead of a policy record.
		DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgId);
		if (CollectionUtils.isEmpty(apitudeEntryEntity)) {
			return list;
		}
		List<DynamicObject> collect = apitudeEntryEntity.stream().filter(s -> s.getString("apitudetype").equals("3"))
				.filter(s -> s.getBoolean("yxsy")).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(collect)) {
			return list;
		}
		// A card counts if it starts on or before the period start and, when it has an end date,
		// ends on or after the period end. A card ending mid-period is dropped, and an open-ended
		// card is kept.
		list = collect.stream().filter(s -> {
			Date apitudestartdate = s.getDate("apitudestartdate");
			Date apitudeenddate = s.getDate("apitudeenddate");
			if (apitudeenddate == null) {
				return !apitudestartdate.after(startdate);
			}
			return !apitudestartdate.after(startdate) && !apitudeenddate.before(enddate);
		}).collect(Collectors.toList());
		list = removeDuplicate(list);
		return list;
	}

	/**
	 * 获取应纳所得税额
	 * @return BigDecimal
	 */
	private BigDecimal getYnssde(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		// Sorted by id, so among several rows for the same org and period the first one is used;
		// no row gives zero.
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent",
				new QFilter[] { orgFilter, dateFilter }, "id");
		return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("zzqcurrent");
	}

	private void initData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		DynamicObjectCollection list = QueryServiceHelper.query(ENTITY,
				"itemno,companytype,taxorg,taxorgname,ftrate,ftsde,jmrate,jmse",
				new QFilter[] { orgFilter, dateFilter });
		// With nothing stored, the grid is left as it is rather than cleared.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		IDataModel model = this.getModel();
		// Clears the existing rows before the batch insert, so reopening does not append a second
		// copy.
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", list.size());
		int rowIndex = 0;
		for (int i = 0; i < list.size(); i++) {
			DynamicObject dynamicObject = list.get(i);
			model.setValue(COMPANYTYPE, dynamicObject.getLong(COMPANYTYPE), rowIndex);
			//总机构
			if (0L == dynamicObject.getLong("taxorg")) {
				// Tax org 0 keeps the name stored on the row. Any other tax org takes the taxpayer
				// of the first bastax_taxorg row whose org equals it.
				model.setValue(TAXORGNAME, dynamicObject.getString(TAXORGNAME), rowIndex);
			}else {
				QFilter qFilter = new QFilter("org", "=", dynamicObject.getLong("taxorg"));
				DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer",
						new QFilter[]{qFilter});
				model.setValue(TAXORGNAME, taxpayers.get(0).getString("taxpayer"), rowIndex);
			}
			
			model.setValue(FTRATE, dynamicObject.getBigDecimal(FTRATE), rowIndex);
			model.setValue(FTSDE, dynamicObject.getBigDecimal(FTSDE), rowIndex);
			model.setValue(JMRATE, dynamicObject.getBigDecimal(JMRATE), rowIndex);
			model.setValue(JMSE, dynamicObject.getBigDecimal(JMSE), rowIndex);
			rowIndex++;
		}
	}

	/**
	 * Observer hook that recomputes and saves the rows for the given parameters without any form.
	 */
	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calc(customParams);
	}

	@Override
	public void deleteData(EngineModel model) {
		// Converts the engine model's org and period strings to the types the clearing call
		// expects.
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(null,orgid, skssqq, skssqz, ENTITY, null);
	}
	
	private boolean isParticipation(Long orgid, Date skssqq) {
		DynamicObject groupScheme = HznsqySeftSummaryService.getGroupScheme(orgid, skssqq);
		// True only when a group scheme exists for the org at skssqq and its participation flag is
		// set.
		return null != groupScheme && groupScheme.getBoolean("participation");
	}
	/**
	 * <p>总分机构的分摊比例数据从【分支机构信息】表获取</p>
	 */
	private Map<String, BigDecimal> getFpblFromFzjgxx(Map<String, Object> customParams) {
		Map<String, BigDecimal> fpblMap = new HashMap<>();
		// Without a matching prepayment declaration the map stays empty, so every ratio lookup
		// falls back to zero.
		Object yjLastSbbid = getYjLastSbbid((String)customParams.get("orgid"),
				(String)customParams.get("skssqq"), (String)customParams.get("skssqz"));
		if (yjLastSbbid != null){
			// Skips rows whose fzjgmc is "0" or a single space, and skips rows with an empty
			// taxpayer id or a null fpbl. When a taxpayer id repeats, the last value read wins.
			QFilter qFilter = new QFilter("fzjgmc", "!=", "0").and("fzjgmc", "!=", " ")
					.and("sbbid", "=", String.valueOf(yjLastSbbid));
			DynamicObjectCollection fzobjs = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn",
					"fzjgnsrsbh,fzjgmc,fpbl", qFilter.toArray());
			for (DynamicObject item : fzobjs) {
				String nsrsbh = item.getString("fzjgnsrsbh");
				BigDecimal fpbl = item.getBigDecimal("fpbl");
				if (!kd.bos.orm.util.StringUtils.isEmpty(nsrsbh) && fpbl != null) {
					fpblMap.put(nsrsbh, fpbl);
				}
			}
		}
		return fpblMap;
	}

	private String getFzjgCode(DynamicObject filterObj, Long fzOrgId, Long orgid) {
		// Tries unifiedsocialcode, then unifiedsocialcode1, and finally, for tax org 0 only, the
		// head org's own code. Never returns null.
		String code = filterObj.getString("unifiedsocialcode");
		if (kd.bos.orm.util.StringUtils.isEmpty(code)){
			code = filterObj.getString("unifiedsocialcode1");
		}
		if (kd.bos.orm.util.StringUtils.isEmpty(code) && fzOrgId.longValue() == 0){
			code = HznsqySeftSummaryService.getUnifiedSocialCreditCode(orgid);
		}
		return code == null ? "" : code;
	}
	private Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
		// The lookup start depends on the qysds tax limit: "ajsb" moves it to the first day of
		// skssqz's quarter, "aysb" to the first day of its month, and any other value keeps
		// skssqq. Returns the id of the matching qysdsjb declaration up to skssqz, or null.
		String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
		Date start = DateUtils.stringToDate(skssqq);
		Date end = DateUtils.stringToDate(skssqz);
		if (StringUtil.equals(taxLimit, "ajsb")) {
			start = DateUtils.getFirstDateOfSeason(end);
		} else if (StringUtil.equals(taxLimit, "aysb")) {
			start = DateUtils.getFirstDateOfMonth(end);
		}
		DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz,null);
		return dynamicObject == null ? null : dynamicObject.get("id");
	}

	/**
	 * 获取分摊比例
	 */
	private BigDecimal getRate(Long orgid, Date endDate, String type, DynamicObject tccitPolicy) {
		QFilter qFilter = new QFilter(ORGID, "=", orgid);
		QFilter qFilter1 = new QFilter("enddate", "=", endDate);
		// When no policy is passed, one is read by org with enddate exactly equal to endDate. Each
		// ratio takes a default when the policy or the field is missing: 0.5 for zjgftbl, 0.25 for
		// czjzfpbl, and 0.25 for fzjgftbl or any other type.
		if(tccitPolicy==null){
			tccitPolicy = QueryServiceHelper.queryOne(POLICY_CONFIRM, "zjgftbl,czjzfpbl,fzjgftbl", new QFilter[]{qFilter,qFilter1});
		}
		Optional<BigDecimal> zjgftblOptional = Optional.ofNullable(tccitPolicy).map(s -> s.getBigDecimal("zjgftbl"));
		Optional<BigDecimal> czjzfpblOptional = Optional.ofNullable(tccitPolicy).map(s -> s.getBigDecimal("czjzfpbl"));
		Optional<BigDecimal> fzjgftblOptional = Optional.ofNullable(tccitPolicy).map(s -> s.getBigDecimal("fzjgftbl"));

		if ("zjgftbl".equals(type)) {
			return zjgftblOptional.isPresent() ? zjgftblOptional.get() : new BigDecimal("0.5");
		} else if ("czjzfpbl".equals(type)) {
			return czjzfpblOptional.isPresent() ? czjzfpblOptional.get() : new BigDecimal("0.25");
		} else {
			return fzjgftblOptional.isPresent() ? fzjgftblOptional.get() : new BigDecimal("0.25");
		}
	}

	@Override
	public Map<String,List<String>> getNodeDependentOn() {
		// Maps this class's simple name to a one-element list holding DkynssdeTZFormPlugin's
		// simple name. The double-brace initializer creates an anonymous HashMap subclass.
		return new HashMap<String, List<String>>() {
			{
				put(JmyhhzDgFormPlugin.class.getSimpleName(), Collections.singletonList(DkynssdeTZFormPlugin.class.getSimpleName()));
			}
		};
	}

	/**
	 * Returns the computed rows through the same path calc uses, but without saving them.
	 */
	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		return getCalSumResult(customParams);
	}
}
