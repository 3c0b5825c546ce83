/*
 * Computes and displays, for one organisation and one tax period (orgid, skssqq and skssqz from
 * the form's custom parameters), a header record holding syyhzc plus two sets of summary rows: jb
 * rows in tccit_soft_ic_jb_summary and yg rows in tccit_soft_ic_yg_summary. When canReCalc allows
 * it, afterCreateNewData runs calc inside one transaction: it deletes the period's jb and yg rows,
 * saves the header, builds jb rows from qualification and reduce data, then builds yg rows from
 * the tccit_soft_ic_qyyh record. initData then loads whatever is stored into the jbxxentity and
 * ygqkentity grids. Order matters: getCalSumResult writes havefirstline and firstlinenumber into
 * the shared customParams that calcItem208 later reads, and the instance dataMap carries ynsde and
 * jmbl forward to jmse. The engine hooks calcSummery, calcSummaryResult and deleteData reuse the
 * same paths.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.declare.DeferPayDialogPlugin;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.utils.DataFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * 软件、集成电路企业优惠
 */
public class SoftIcTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String ITEM_NAME = "itemname";
	private static final String JESL = "jesl";
	private static final String JMFS = "jmfs";
	private static final String JMFSNUM = "jmfsnumber";
	private static final String JMFSNAME = "jmfsname";
	private static final String HLND = "hlnd";
	/**
	 * ORGID, SKSSQQ and SKSSQZ serve both as custom-parameter keys and as field names in the
	 * summary entities' filters, so the same strings must match in both places.
	 */
	public static final String ORGID = "orgid";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";

	private static final String SOFTTYPE = "softtype";
	private static final String PROJECTNAME = "projectname";
	private static final String SYYHZC = "syyhzc";
	/**
	 * These two keys are written into customParams by getCalSumResult only when a jmfs code is
	 * found, and calcItem208 reads them to decide whether the ynsde, jmbl and jmse rows get
	 * values.
	 */
	private static final String HAVE_FIRST_LINE = "havefirstline";
	private static final String FIRST_LINE_NUMBER = "firstlinenumber";


	private static final String TCCIT_GETREDUCE_ACC = "tccit_getreduce_acc";
	private static final String SOFTWARE_PROFIT_MAP = "tpo_software_profit_map";
	private static final String GETREDU_SUM = "tccit_getredu_sum";
	private static final String JBXX_ENTITY = "jbxxentity";
	private static final String YGQK_ENTITY = "ygqkentity";

	private static final String SOFT_IC_SUM = "tccit_soft_ic_summary";
	private static final String SOFT_IC_JB_SUM = "tccit_soft_ic_jb_summary";
	private static final String SOFT_IC_YG_SUM = "tccit_soft_ic_yg_summary";
	private static Log logger = LogFactory.getLog(DeferPayDialogPlugin.class);


	/**
	 * Maps a code number to an inclusive [min, max] range of years between the period's year and
	 * the profit year; getJmfsDynamicObject keeps the first code whose range holds the difference,
	 * e.g. "300" covers any difference of 5 or more.
	 */
	private static final Map<String, Integer[]> profitYearDiffMap = new HashMap<>();


	static {
		profitYearDiffMap.put("110", new Integer[]{0, 1});
		profitYearDiffMap.put("120", new Integer[]{2, 4});
		profitYearDiffMap.put("210", new Integer[]{00, 4});
		profitYearDiffMap.put("220", new Integer[]{5, 9});

		profitYearDiffMap.put("800", new Integer[]{00, 4});
		profitYearDiffMap.put("300", new Integer[]{5, Integer.MAX_VALUE});
		profitYearDiffMap.put("900", new Integer[]{00, 9});
	}

	/**
	 * The list order fixes each yg row's itemno and the calc order; ynsde and jmbl must come
	 * before jmse because jmse is computed from the values they leave in dataMap.
	 */
	private static final List<String> itemType = Arrays.asList("ryzb","bnypjzgzrs", "jydxzkysxlzgrs",
			"yjkfryrs", "yffyzb", "yffyze", "jnyffyje", "srzb", "qysrze", "fhtjdxssr", "qtzb", "qtzb1", "qtzb2", "qtzb3","ynsde","jmbl","jmse");
	/**
	 * Rows with these keys are saved with no jesl, because setJesl skips them.
	 */
	private static final Set<String> titles = Sets.newHashSet("ryzb","yffyzb","srzb","qtzb");
	/**
	 * These three rows are filled by position from the first, second and third entries of the qyyh
	 * record's entryentity.
	 */
	private static final Set<String> qtzbItem = Sets.newHashSet("qtzb1","qtzb2","qtzb3");
	/**
	 * Rows computed by calcItem208 instead of copied from the qyyh record.
	 */
	private static final Set<String> item208 = Sets.newHashSet("ynsde","jmbl","jmse");

	/**
	 * Keyed by getKey (for example "ynsde&jesl"); cleared at the start of each calc so an earlier
	 * run's values cannot leak into jmse.
	 */
	private Map<String, BigDecimal> dataMap = new HashMap<>();

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Recalculation runs before loading so the grids show the freshly stored rows; if calc
		// fails it only logs, and initData still shows the last committed data.
		if (canReCalc(customParams)){
			calc(customParams);
		}
		initData();

	}

	@Override
	public void initialize() {

	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		// Upserts the header record as soon as syyhzc gets a non-blank value, so the choice
		// persists without a separate save; only the first change entry is read, and a blank value
		// is ignored.
		String name = args.getProperty().getName();
		if (SYYHZC.equals(name)) {
			ChangeData[] changeSet = args.getChangeSet();
			String newValue = ((String) changeSet[0].getNewValue());
			if (StringUtils.isBlank(newValue)) {
				return;
			}
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// A missing or non-numeric orgid parameter makes parseLong throw
			// NumberFormatException.
			Long orgid = Long.parseLong((String) customParams.get(ORGID));
			Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
			Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
			QFilter orgFilter = new QFilter(ORGID, "=", orgid);
			QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
			DynamicObject dyo = BusinessDataServiceHelper.loadSingle(SOFT_IC_SUM, "id," + ORGID + "," + SKSSQQ + "," + SKSSQZ + "," + SYYHZC,
					new QFilter[]{orgFilter, dateFilter});
			// When no header exists yet for this org and period, the first change inserts a new
			// one.
			if (dyo == null) {
				dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_SUM);
			}
			dyo.set(ORGID, orgid);
			dyo.set(SKSSQQ, skssqq);
			dyo.set(SKSSQZ, skssqz);
			dyo.set(SYYHZC, newValue);
			OperationResult result = OperationServiceHelper.executeOperate("save", dyo.getDataEntityType().getName(),
					new DynamicObject[]{dyo},
					OperateOption.create());
			// A failed save is only shown to the user; the model value stays changed.
			if (!result.isSuccess()) {
				this.getView().showOperationResult(result);
			}

		}
	}

	private void initData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));

		// All three loaders share the same exact-match org and period filter, so rows saved for a
		// different period boundary are never shown.
		initSyyhzc(new QFilter[]{orgFilter, dateFilter});
		initJbxx(new QFilter[]{orgFilter, dateFilter});
		initYgqk(new QFilter[]{orgFilter, dateFilter},customParams);
	}

	/**
	 * Replaces the jb grid with the stored rows sorted by itemno; when nothing is stored it
	 * returns before deleting, so any existing grid rows stay.
	 */
	private void initJbxx(QFilter[] filters) {
		DynamicObjectCollection query = QueryServiceHelper.query(SOFT_IC_JB_SUM, "id," + ITEM_NO + "," + ORGID + "," + SKSSQQ + "," + SKSSQZ + ","
				+ JMFS + "," + HLND + "," + JMFSNUM +  "," + JMFSNAME + ",jmfs_id", filters, ITEM_NO);
		if (CollectionUtils.isEmpty(query)) {
			return;
		}

		IDataModel model = this.getModel();
		// Init mode keeps the setValue calls below from raising propertyChanged; endInit and
		// updateView then refresh the grid once.
		model.beginInit();
		model.deleteEntryData(JBXX_ENTITY);
		model.batchCreateNewEntryRow(JBXX_ENTITY, query.size());
		int count = model.getEntryRowCount(JBXX_ENTITY);
		for (int rowIndex = 0; rowIndex < count; rowIndex++) {
			DynamicObject dyo = query.get(rowIndex);
			model.setValue(ITEM_NO, dyo.get(ITEM_NO), rowIndex);
			// The grid shows jmfs as its number and name joined by a space, e.g. "510 " followed
			// by the name.
			String jmfs = dyo.getString(JMFSNUM) + " " + dyo.getString(JMFSNAME);
			model.setValue(JMFS, jmfs, rowIndex);
			// Only the year of hlnd is displayed.
			model.setValue(HLND, DateUtils.format(dyo.getDate(HLND),"yyyy"), rowIndex);
		}
		model.endInit();
		this.getView().updateView(JBXX_ENTITY);
	}

	/**
	 * Fills the yg grid from stored rows; the row number goes into itemno1, and qtzb1 to qtzb3
	 * rows show their stored itemname in the itemtype column instead of their key.
	 */
	private void initYgqk(QFilter[] filters,Map<String, Object> customParams) {
		DynamicObjectCollection query = QueryServiceHelper.query(SOFT_IC_YG_SUM, "id," + ORGID + "," + SKSSQQ + "," + SKSSQZ + ","
				+ ITEM_NO + "," + ITEM_TYPE + "," + JESL + "," + ITEM_NAME, filters, ITEM_NO);
		if (CollectionUtils.isEmpty(query)) {
			return;
		}

		IDataModel model = this.getModel();
		model.beginInit();
		model.deleteEntryData(YGQK_ENTITY);
		model.batchCreateNewEntryRow(YGQK_ENTITY, query.size());
		int count = model.getEntryRowCount(YGQK_ENTITY);
		for (int rowIndex = 0; rowIndex < count; rowIndex++) {
			DynamicObject dyo = query.get(rowIndex);
			model.setValue(ITEM_NO + "1", dyo.get(ITEM_NO), rowIndex);
			String itemType = dyo.getString(ITEM_TYPE);
			if(qtzbItem.contains(itemType)){
				model.setValue(ITEM_TYPE, dyo.getString(ITEM_NAME), rowIndex);
			}else{
				model.setValue(ITEM_TYPE, itemType, rowIndex);
			}

			String haveFirstLine = (String) customParams.get(HAVE_FIRST_LINE);
			if(dyo!=null){
				// Amounts are shown as text rounded to two decimals by formatData.
				model.setValue(JESL, formatData(dyo.getBigDecimal(JESL)), rowIndex);
			}

		}
		model.endInit();
		this.getView().updateView(YGQK_ENTITY);
	}

	private void initSyyhzc(QFilter[] filters) {
		DynamicObject query = QueryServiceHelper.queryOne(SOFT_IC_SUM, "id," + ORGID + "," + SKSSQQ + "," + SKSSQZ + "," + SYYHZC, filters);
		if (query == null) {
			return;
		}
		String syyhzc = query.getString(SYYHZC);
		this.getModel().setValue(SYYHZC, syyhzc);
	}

	private String formatData(BigDecimal data) {
		// Half-up rounding to two places, e.g. 1234.565 becomes "1234.57" and 5 becomes "5.00",
		// before DataFormat.formatMicrometer formats the text.
		String text = data.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
		return DataFormat.formatMicrometer(text);
	}

	protected void calc(Map<String, Object> customParams) {
		// TX.required joins a current transaction or opens one, so the deletes and saves below
		// commit or roll back together.
		dataMap.clear();
		try (TXHandle h = TX.required()) {
			try {
				Long orgid = Long.parseLong((String) customParams.get(ORGID));
				Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
				Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
				//清空之前数据
				clearCurrentPeriod(orgid, skssqq, skssqz);
				//计算并保存汇总数据
				DynamicObject dyo = calcSyyhzc(customParams);
				SaveServiceHelper.save(new DynamicObject[]{dyo});
				//计算软件企业基本信息
				calcJbxx(customParams);
				//计算人员情况与研发费用情况
				calcYgqk(customParams);
			} catch (Exception e) {
				// Any failure in the steps above undoes the deletes and saves of this run; the
				// exception is only logged, so callers do not see the failure.
				h.markRollback();
				logger.error("calc error:", e);
			}
		}

	}

	/**
	 * Loads the period's header or creates a new one, and overwrites syyhzc only when the
	 * parameter is non-blank, so an existing choice survives a recalculation without one; the
	 * returned object is not yet saved, and calc saves it.
	 */
	private DynamicObject calcSyyhzc(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
		DynamicObject dyo = BusinessDataServiceHelper.loadSingle(SOFT_IC_SUM, "id," + ORGID + "," + SKSSQQ + "," + SKSSQZ + "," + SYYHZC,
				new QFilter[]{orgFilter, dateFilter});
		if (dyo == null) {
			dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_SUM);
		}
		dyo.set(ORGID, orgid);
		dyo.set(SKSSQQ, skssqq);
		dyo.set(SKSSQZ, skssqz);
		String syyhzc = (String) customParams.get(SYYHZC);
		if (StringUtil.isNotBlank(syyhzc)){
			dyo.set(SYYHZC, syyhzc);
		}
		return dyo;
	}

	/**
	 * Builds unsaved jb rows: at most one row from the software qualification, then one row per
	 * matching reduce record, numbered from 1 in that order.
	 */
	private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter startDateFilter = new QFilter("startdate", "=", skssqq);
		QFilter endDateFilter = new QFilter("enddate", "=", skssqz);
		DynamicObjectCollection sum = new DynamicObjectCollection();
		//获取方案确认表
		String policyComfirmData = (String)customParams.getOrDefault("policyComfirmData", "");
		// A serialized policy passed in policyComfirmData takes precedence; otherwise the policy
		// is queried by org and exact start and end dates.
		DynamicObject policy =  StringUtils.isNotBlank(policyComfirmData) ? DynamicObjectUtils.serializeToDataEntity(policyComfirmData, "tccit_policy_confirm"):
				QueryServiceHelper.queryOne("tccit_policy_confirm", SOFTTYPE, new QFilter[]{orgFilter, startDateFilter, endDateFilter});
		int itemNo = 1;
		// The qualification row is built only when the policy has a non-blank softtype.
		if (policy != null && StringUtil.isNotBlank(policy.getString(SOFTTYPE))) {
			DynamicObjectCollection apitudeEntryEntity = ApitudeService.getApitudeEntryEntity(orgid);
			DynamicObjectCollection softEntity = new DynamicObjectCollection();
			// Only qualification entries whose apitudetype is "1" are considered.
			apitudeEntryEntity.stream().filter(s-> "1".equals(s.getString("apitudetype")))
					.forEach(softEntity::add);
			if (!CollectionUtils.isEmpty(softEntity)){
				DynamicObject suitOne = findSuitOne(softEntity, skssqq);
				if (suitOne != null) {
					DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_JB_SUM);
					dyo.set(ITEM_NO, itemNo);
					String profitmyear = suitOne.getString("profitmyear");
					dyo.set(HLND, DateUtils.stringToDate(profitmyear, "yyyy"));
					DynamicObject companytype = suitOne.getDynamicObject("companytype");
					String profittype = suitOne.getString("profittype");
					long companytypeId = companytype.getLong("id");
					// The software profit map must be valid for the whole period: started on or
					// before skssqq, and open-ended or ending on or after skssqz.
					QFilter startdateFilter = new QFilter("startdate", "<=", skssqq);
					QFilter enddateFilter = new QFilter("enddate", "is null", null).or("enddate", ">=", skssqz);
					QFilter companynumberFilter = new QFilter("treeentryentity.companynumber", "=", companytypeId);
					QFilter profittypeFilter = new QFilter("treeentryentity.profittypenumber.projectname", "=", profittype);
					DynamicObject reliefcode = BusinessDataServiceHelper.loadSingle(SOFTWARE_PROFIT_MAP, "treeentryentity.codes,treeentryentity.companynumber,treeentryentity.profittypenumber", new QFilter[]{startdateFilter,enddateFilter,companynumberFilter,profittypeFilter});
					// Without a matching map no qualification row is added and numbering of the
					// reduce rows starts at 1.
					if (reliefcode != null) {
						// The codes of the tree entry matching the company type and profit type are used.
						DynamicObjectCollection reliefCodeCollection = null;
						for (DynamicObject treeEntry : reliefcode.getDynamicObjectCollection("treeentryentity")) {
							DynamicObject company = treeEntry.getDynamicObject("companynumber");
							DynamicObject profit = treeEntry.getDynamicObject("profittypenumber");
							if (company != null && company.getLong("id") == companytypeId
									&& profit != null && StringUtils.equals(profittype, profit.getString("projectname"))) {
								reliefCodeCollection = treeEntry.getDynamicObjectCollection("codes");
								break;
							}
						}
						// If no code fits the year difference, the row is still added with hlnd
						// but without jmfs, and the first-line flags stay unset.
						DynamicObject jmfsDyo = reliefCodeCollection == null ? null : getJmfsDynamicObject(reliefCodeCollection, profitmyear, skssqq);
						if (jmfsDyo != null) {
							// These entries go into the caller's map, which calcYgqk receives
							// next, so the yg rows can use this row's code.
							customParams.put(HAVE_FIRST_LINE,"true");
							customParams.put(FIRST_LINE_NUMBER,jmfsDyo.getString("number"));
							dyo.set(JMFS, jmfsDyo.getLong("id"));
							dyo.set(JMFSNUM, jmfsDyo.getString("number"));
							dyo.set(JMFSNAME, jmfsDyo.getString("projectname"));
						}
						dyo.set(ORGID, orgid);
						dyo.set(SKSSQQ, skssqq);
						dyo.set(SKSSQZ, skssqz);
						sum.add(dyo);
						itemNo++;
					}
				}
			}
		}
		//获取减免事项
		QFilter skssqqFilter = new QFilter("skssqq", ">=", skssqq);
		QFilter skssqzFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(skssqz));
		QFilter jmxmlxFilter = new QFilter("reducename", "in", Arrays.asList(1119507313238005760L, 1119510373058271232L, 1119510373058271233L, 1119522899774986240L));
		DynamicObject[] reduceCollect = BusinessDataServiceHelper.load(GETREDU_SUM, "reducename,billno,dnyhbl", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, jmxmlxFilter}, "xmsde");
		for (DynamicObject reduce : reduceCollect) {
			DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_JB_SUM);
			dyo.set(ITEM_NO, itemNo++);
			long reducetype = reduce.getLong("reducename");
			String dnyhbl = reduce.getString("dnyhbl");
			// The reduce type combined with the rate string chooses jmfs; a combination not listed
			// below, such as a blank rate, leaves jmfs empty but the row is still saved.
			String yhbl = getYhbl(dnyhbl);
			//二免三减半
			if (1119507313238005760L == reducetype) {
				if ("100%".equals(yhbl)) {
					dyo.set(JMFS, 1112135394654158848L);
					dyo.set(JMFSNUM, "510");
					dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免二免三减半（免税）", "SoftIcTZFormPlugin_0", "taxc-tccit"));
				} else if ("50%".equals(yhbl)) {
					dyo.set(JMFS, 1112135394654158849L);
					dyo.set(JMFSNUM, "520");
					dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免二免三减半（减半征收）", "SoftIcTZFormPlugin_1", "taxc-tccit"));
				}
			//五免五减半
			} else if (1119510373058271232L == reducetype || 1119510373058271233L == reducetype) {
				if ("100%".equals(yhbl)) {
					dyo.set(JMFS, 1112135394654158850L);
					dyo.set(JMFSNUM, "610");
					dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免五免五减半（免税）", "SoftIcTZFormPlugin_2", "taxc-tccit"));
				} else if ("50%".equals(yhbl)) {
					dyo.set(JMFS, 1112135394654158851L);
					dyo.set(JMFSNUM, "620");
					dyo.set(JMFSNAME, ResManager.loadKDString("项目所得减免五免五减半（减半征收）", "SoftIcTZFormPlugin_3", "taxc-tccit"));
				}
			//十免
			} else if (1119522899774986240L == reducetype) {
				if ("100%".equals(yhbl)) {
					dyo.set(JMFS, 1112135394654158852L);
					dyo.set(JMFSNUM, "700");
					dyo.set(JMFSNAME, ResManager.loadKDString("项目所得十免（免税）", "SoftIcTZFormPlugin_4", "taxc-tccit"));
				}
			}

			//获取收益起始年度
			String billno = reduce.getString("billno");
			// A reduce record whose billno has no tccit_getreduce_acc bill leaves acc null, the
			// next line throws, and calc rolls back the whole run.
			DynamicObject acc = BusinessDataServiceHelper.loadSingle(TCCIT_GETREDUCE_ACC, "firstyear", new QFilter[]{new QFilter("billno", "=", billno)});
			Date firstyear = acc.getDate("firstyear");
			dyo.set(HLND, firstyear);
			dyo.set(ORGID, orgid);
			dyo.set(SKSSQQ, skssqq);
			dyo.set(SKSSQZ, skssqz);
			sum.add(dyo);
		}
		return sum;
	}

	/**
	 * Persists the rows from getCalSumResult, skipping the save when there are none.
	 */
	private void calcJbxx(Map<String, Object> customParams) {
		DynamicObjectCollection sum = getCalSumResult(customParams);
		if (CollectionUtils.isNotEmpty(sum)) {
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Uses the tccit_soft_ic_qyyh record whose year falls in the calendar year of skssqq, filtered
	 * on its org field; without one, no yg rows are saved.
	 */
	private void calcYgqk(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter("org", "=", orgid);
		Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
		Date lastDateOfYear = DateUtils.getLastDateOfYear1(skssqq);

		QFilter yearFilter = new QFilter("year", ">=", firstDateOfYear).and(new QFilter("year", "<=", lastDateOfYear));
		DynamicObjectCollection sum = new DynamicObjectCollection();
		DynamicObject object = QueryServiceHelper.queryOne("tccit_soft_ic_qyyh", "id", new QFilter[]{orgFilter, yearFilter});
		int itemNo = 1;
		if (object != null) {
			// The query only returns the id, so the full record is loaded to reach entryentity and
			// the per-item fields.
			DynamicObject tzxx = BusinessDataServiceHelper.loadSingle(object.get("id"), "tccit_soft_ic_qyyh");
			DynamicObjectCollection qtzbCard = tzxx.getDynamicObjectCollection("entryentity");
			// One row is saved per key in itemType, in list order, 17 rows in all, even when a row
			// ends up without a value.
			for (String item : itemType) {
				DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(SOFT_IC_YG_SUM);
				dyo.set(ITEM_NO, itemNo);
				// calcQtzb sets itemtype itself and only when a card is found, so an unmatched
				// qtzb row is saved with no itemtype.
				if (qtzbItem.contains(item)){
					calcQtzb(item,qtzbCard,dyo);
				}else if(item208.contains(item)){
					dyo.set(ITEM_TYPE, item);
					calcItem208(orgid, item, dyo,skssqq, skssqz,customParams);
				} else{
					dyo.set(ITEM_TYPE, item);
					setJesl(item, tzxx, dyo);
				}
				dyo.set(ORGID, orgid);
				dyo.set(SKSSQQ, skssqq);
				dyo.set(SKSSQZ, skssqz);
				sum.add(dyo);
				itemNo++;
			}
		}

		if (CollectionUtils.isNotEmpty(sum)) {
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		}
	}


	/**
	 * Matching is exact on the string, so values such as "0.50" or "1.0" give "" just like a blank
	 * input.
	 */
	private String getYhbl(String dnyhbl) {
		//0.5 50%  1 100%
		if (StringUtils.isBlank(dnyhbl)) {
			return "";
		}
		String yhbl = "";
		if ("0.5".equals(dnyhbl)) {
			yhbl = "50%";
		} else if ("1".equals(dnyhbl)) {
			yhbl = "100%";
		}
		return yhbl;
	}

	/**
	 * Year difference example: a profit year two years before the period's year gives 2, which
	 * fits both "120" (2 to 4) and "210" (0 to 4), so the code that comes first in the collection
	 * wins; a negative difference fits none, and a non-numeric profitmyear throws.
	 */
	private DynamicObject getJmfsDynamicObject(DynamicObjectCollection collection, String profitmyear, Date skssqq) {

		int profitYear = Integer.parseInt(profitmyear);
		Calendar cal = Calendar.getInstance();
		cal.setTime(skssqq);
		int skYear = cal.get(Calendar.YEAR);
		int yearDiff = skYear - profitYear;
		// Each codes row is mapped to the object held in its second property before its number is
		// checked.
		return collection.stream().map(dyo -> dyo.getDynamicObject(1)).filter(dyo -> {
			String number = dyo.getString("number");
			Integer[] diff = profitYearDiffMap.get(number);
			if (diff != null && diff.length == 2) {
				return yearDiff >= diff[0] && yearDiff <= diff[1];
			}
			return false;
		}).findFirst().orElse(null);
	}

	/**
	 * Copies the qyyh field of the same name into jesl, leaving the rows in titles empty.
	 */
	private void setJesl(String item, DynamicObject tzxx, DynamicObject dyo) {
		if (!titles.contains(item)){
			dyo.set(JESL, tzxx.get(item));
		}
	}

	private void calcItem208(Long orgid, String item, DynamicObject dyo,Date skssqq,Date skssqz,Map<String, Object> customParams) {
		String haveFirstLine = (String) customParams.get(HAVE_FIRST_LINE);
		// Without a code from getCalSumResult these rows keep only their itemtype.
		if (haveFirstLine == null || !"true".equals(haveFirstLine)){
			//判断有没有首选免减项目，如果没有，不生成
			return;
		}
		if("ynsde".equals(item)){
			// ynsde is zzqcurrent from the first tccit_dg_a100000_7_sum row (by id) for this org,
			// exact period and DkynssdeTZFormPlugin's item types, or zero when none exists.
			QFilter itemtypeFilter = new QFilter("itemtype", "in", DkynssdeTZFormPlugin.itemTypes);
			QFilter orgFilter = new QFilter("orgid","=", orgid);
			QFilter dateFilter = new QFilter("skssqq","=",skssqq).and(new QFilter("skssqz", "=", skssqz));
			DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent", new QFilter[]{itemtypeFilter,orgFilter,dateFilter}, "id");
			BigDecimal ynsde = BigDecimal.ZERO;
			if (!CollectionUtils.isEmpty(query)){
				ynsde = query.get(0).getBigDecimal("zzqcurrent");
			}
			dyo.set(JESL,ynsde);
			dataMap.put(getKey(item),ynsde);
		}else if("jmbl".equals(item)){
			String flnum = (String)customParams.get(FIRST_LINE_NUMBER);
			QFilter numberFilter = new QFilter("number","=",flnum);
			// jmbl is fvalue1 of the first entry of the tpo_tcvat_assist record whose number
			// equals the first-line code and whose entry dates cover the period, or zero.
			QFilter dateFilter = new QFilter("entryentity.startdate", "<=", skssqq).and(new QFilter("entryentity.enddate", "is null", null).or("entryentity.enddate", ">=", skssqz));
			DynamicObject assist = BusinessDataServiceHelper.loadSingle("tpo_tcvat_assist", "entryentity.fvalue1", new QFilter[]{numberFilter, dateFilter});
			BigDecimal jmbl = BigDecimal.ZERO;
			if (assist!= null && assist.getDynamicObjectCollection("entryentity").size()>0){
				jmbl = assist.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("fvalue1");
			}
			dyo.set(JESL,jmbl);
			dataMap.put(getKey(item),jmbl);
		}else if("jmse".equals(item)){
			// jmse multiplies the two cached values, e.g. 1000.00 times 0.50 gives 500.0000; a
			// missing value counts as zero.
			BigDecimal ynsde = dataMap.getOrDefault(getKey("ynsde"), BigDecimal.ZERO);
			BigDecimal jmbl = dataMap.getOrDefault(getKey("jmbl"), BigDecimal.ZERO);
			dyo.set(JESL,ynsde.multiply(jmbl));
		}
	}

	private String getKey(String rowType) {
		return rowType + "&" +JESL;
	}

	private void calcQtzb(String item, DynamicObjectCollection qtzbCard,DynamicObject dyo) {
		DynamicObject card = null;
		// Mapping is positional and happens only when the record has exactly three entries; with
		// any other count, every qtzb row stays empty.
		if (qtzbCard.size()==3){
			switch (item){
				case "qtzb1":
					card = qtzbCard.get(0);
					break;
				case "qtzb2":
					card = qtzbCard.get(1);
					break;
				case "qtzb3":
					card = qtzbCard.get(2);
					break;
				default:
					break;
			}
		}
		
		// A card with a blank zbname leaves the row without itemtype, itemname and jesl.
		if (card != null && StringUtils.isNotBlank(card.getString("zbname"))){
			dyo.set(ITEM_TYPE, item);
			dyo.set(ITEM_NAME, card.get("zbname"));
			dyo.set(JESL, card.get("zbz"));
		}
	}

	/**
	 * Deletes only the jb and yg rows for the exact org and period; the header is kept and updated
	 * in place by calcSyyhzc.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter(ORGID, "=", orgid);
		QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
		DeleteServiceHelper.delete(SOFT_IC_JB_SUM, new QFilter[]{orgFilter, dateFilter});
		DeleteServiceHelper.delete(SOFT_IC_YG_SUM, new QFilter[]{orgFilter, dateFilter});
	}


	private DynamicObject findSuitOne(DynamicObjectCollection entryEntity, Date startdate) {
		// The window is the last month of the year of startdate, from fdom to declareLastMonth; an
		// entry qualifies if it starts before the year's last date and has no end date or
		// DateUtils.isEffectiveDate accepts its end date for that window.
		Date declareLastMonth = DateUtils.getLastDateOfYear(startdate);
		Date fdom =  DateUtils.getFirstDateOfMonth(declareLastMonth);
		Optional<DynamicObject> anyOne = entryEntity.stream()
				.filter(s -> {
					Date apitudestartdate = s.getDate("apitudestartdate");
					Date apitudeenddate = s.getDate("apitudeenddate");
					return apitudestartdate.before(DateUtils.getLastDateOfYear(declareLastMonth)) && (apitudeenddate == null 
							|| DateUtils.isEffectiveDate(apitudeenddate ,fdom,declareLastMonth));
				}).findAny();
		return anyOne.orElse(null);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		
	}

	@Override
	public void deleteData(EngineModel model) {
		// Removes the jb and yg rows for the model's org and period through the six-argument
		// clearCurrentPeriod of the superclass; the header record is not removed.
		this.clearCurrentPeriod(null,Long.valueOf(Long.parseLong(model.getOrgId())),DateUtils.stringToDate2(model.getStartDate()),DateUtils.stringToDate2(model.getEndDate()),SOFT_IC_JB_SUM,null);
		this.clearCurrentPeriod(null,Long.valueOf(Long.parseLong(model.getOrgId())),DateUtils.stringToDate2(model.getStartDate()),DateUtils.stringToDate2(model.getEndDate()),SOFT_IC_YG_SUM,null);
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		// Sets syyhzc to "1" in the caller's map so calcSyyhzc writes that value into the header
		// before the full calc runs.
		customParams.put(SYYHZC, "1");
		this.calc(customParams);
	}

	@Override
	public Map<String, List<String>> getNodeDependentOn() {
		// Keyed by this class's simple name, it lists SonGetReduceFormPlugin and
		// DkynssdeTZFormPlugin as the nodes this one depends on.
		return new HashMap<String, List<String>>(){{
			put(SoftIcTZFormPlugin.class.getSimpleName(), Lists.newArrayList(SonGetReduceFormPlugin.class.getSimpleName(), DkynssdeTZFormPlugin.class.getSimpleName()));
		}};
	}

	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		// Returns the unsaved jb rows without clearing or saving anything, though it can still put
		// the first-line flags into customParams.
		return this.getCalSumResult(customParams);
	}
}
