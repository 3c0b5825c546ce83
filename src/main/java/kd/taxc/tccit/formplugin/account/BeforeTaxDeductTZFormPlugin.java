/*
 * Builds the before-tax deduction summary for one organisation and period from eight fixed item
 * types, 001 to 008. A recompute clears the period's records of those types and stops if the
 * policy's deduct9 flag is false. Otherwise it computes each type in list order. Types 001 to 007
 * take their book amount from the detail entity under a mapped project number, and 008 sums the
 * amounts recorded so far in dataMap. The tax-adjust amount equals the book amount. The grid shows
 * the stored records by itemno; the eighth row's book cell gets a "<nolink>" prefix, and clicks
 * below the seventh row are ignored, so only 001 to 007 open the detail dialog.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.utils.DataFormat;

public class BeforeTaxDeductTZFormPlugin extends AbstractEngine
		implements HyperLinkClickListener, Observer {
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	/**
	 * The order matters: 008 must stay last so its sum sees 001 to 007, and each type's itemno is
	 * its index plus one, which makes 008 itemno 8 as formatData expects.
	 */
	public static final List<String> itemTypes = Lists.newArrayList(new String[] { "001", "002", "003", "004",
			"005", "006", "007", "008" });
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String ZZJE = "zzje";
	public static final String NSTZJE = "nstzje";
	/**
	 * Keys are "rowType&columnType" and values are amount strings. The map is cleared at the start
	 * of initData and getCalSumResult, so getSum only sees the current run's entries.
	 */
	private Map<String, String> dataMap = new HashMap<>();
	/**
	 * No entry exists for 008, so projects.get("008") is null.
	 */
	private Map<String, String> projects = new HashMap<String, String>() {
		{
			put("001", "3010701");
			put("002", "3010702");
			put("003", "3010703");
			put("004", "3010704");
			put("005", "3010705");
			put("006", "3010706");
			put("007", "3010707");
		}
	};

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * Creates exactly one grid row per stored record and adds no total row, because the 008 record
	 * already is the total. On an empty query the grid is left untouched.
	 */
	private void initData() {
		dataMap.clear();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		QFilter itemtypeFilter = new QFilter(BeforeTaxDeductTZFormPlugin.ITEM_TYPE, "in", itemTypes);
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
				.and(new QFilter("skssqz", "=", skssqz));
		String selectFields = "itemno,itemtype,zzje,nstzje";
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_beforetax_summary", selectFields,
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter }, "itemno");
		if (CollectionUtils.isEmpty(query))
			return;
		int rowIndex = 0;
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", query.size());
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		for (int i = 0; i < query.size(); i++) {
			DynamicObject dynamicObject = query.get(i);
			DynamicObject data = entryentity.get(rowIndex);
			dot.getProperty(BeforeTaxDeductTZFormPlugin.ITEM_NO).setValueFast(data,
					dynamicObject.getString("itemno"));
			dot.getProperty(BeforeTaxDeductTZFormPlugin.ITEM_TYPE).setValueFast(data,
					dynamicObject.getString("itemtype"));
			dot.getProperty(BeforeTaxDeductTZFormPlugin.ZZJE).setValueFast(data,
					formatData(dynamicObject, BeforeTaxDeductTZFormPlugin.ZZJE));
			dot.getProperty(BeforeTaxDeductTZFormPlugin.NSTZJE).setValueFast(data,
					formatData(dynamicObject, BeforeTaxDeductTZFormPlugin.NSTZJE));
			rowIndex++;
		}
		this.getView().updateView("entryentity");
	}

	/**
	 * itemno is compared as the string "8", the number getCalSumResult gives 008, and only its
	 * book-amount cell is prefixed.
	 */
	private String formatData(DynamicObject dynamicObject, String columnType) {
		String text = DataFormat.formatMicrometer(
				dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		if (dynamicObject.getString(BeforeTaxDeductTZFormPlugin.ITEM_NO).equals("8")
				&& BeforeTaxDeductTZFormPlugin.ZZJE.equals(columnType)) {
			StringBuilder link = new StringBuilder("<nolink>");
			return link.append(text).toString();
		}
		return text;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		OpenDraftService.getPolicyCustomer(customParams);
		if (canReCalc(customParams)) {
			calcForTXHandle(() -> calc(customParams));
		}
		initData();
	}

	private void calc(Map<String, Object> customParams) {
		DynamicObjectCollection sum = getCalSumResult(customParams);
		if (sum != null && sum.size() > 0) {
			SaveServiceHelper.save((DynamicObject[]) sum.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * Clearing covers only the eight item types and happens before the policy check, so a disabled
	 * deduct9 flag still removes the period's records and returns null.
	 */
	private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
		dataMap.clear();
		Long orgid = Long.parseLong((String) customParams.get("orgid"));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		clearCurrentPeriod(customParams,orgid, skssqq, skssqz, "tccit_beforetax_summary",new HashSet<String>(itemTypes));
		Object policy = customParams.get("policy");
		if (policy != null && !((DynamicObject) policy).getBoolean("deduct9")) {
			return null;
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();
		// Sequential order is needed: calcAmount for 008 reads the dataMap entries that the
		// earlier iterations wrote.
		for (int i = 0; i < itemTypes.size(); i++) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_beforetax_summary");
			dynamicObject.set(BeforeTaxDeductTZFormPlugin.ITEM_NO, i + 1);
			dynamicObject.set(BeforeTaxDeductTZFormPlugin.ITEM_TYPE, itemTypes.get(i));
			BigDecimal amount = calcAmount(itemTypes.get(i), BeforeTaxDeductTZFormPlugin.ZZJE, customParams);
			dynamicObject.set(BeforeTaxDeductTZFormPlugin.ZZJE, amount);
			dynamicObject.set(BeforeTaxDeductTZFormPlugin.NSTZJE, getNstzje(itemTypes.get(i), BeforeTaxDeductTZFormPlugin.NSTZJE, amount));
			dynamicObject.set("orgid", orgid);
			dynamicObject.set("skssqq", skssqq);
			dynamicObject.set("skssqz", skssqz);
			sum.add(dynamicObject);
		}
		return sum;
	}

	/**
	 * The entry goes under the nstzje key, so getSum for zzje never counts it.
	 */
	private BigDecimal getNstzje(String rowType, String columnType, BigDecimal amount) {
		// 纳税调整金额直接取账载金额
		dataMap.put(getKey(rowType,columnType), amount.toString());
		return amount;
	}

	/**
	 * For 008 the sum is rounded half up: if 001 is 100.10, 002 is 50.255 and the rest are 0, the
	 * total 150.355 becomes 150.36. Amounts for 001 to 007 are stored unrounded. Any other type
	 * stores "0.00" and returns zero.
	 */
	private BigDecimal calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
		String entrytype = columnType;
		if (Lists.newArrayList(new String[] { "001", "002", "003", "004", "005", "006", "007" })
				.contains(rowType)) {
			BigDecimal amount = getAmount(customParams, columnType, entrytype, rowType);
			dataMap.put(getKey(rowType, columnType), amount.toString());
			return amount;
		}
		if ("008".equals(rowType)) {
			BigDecimal sum = getSum(columnType).setScale(2, BigDecimal.ROUND_HALF_UP);
			dataMap.put(getKey(rowType, columnType), sum.toString());
			return sum;
		}
		dataMap.put(getKey(rowType, columnType), "0.00");
		return BigDecimal.valueOf(0.0);
	}

	/**
	 * Matches by key suffix: "001&nstzje" ends in "tzje", not "zzje", so only book-amount entries
	 * are added. Empty values count as zero.
	 */
	private BigDecimal getSum(String columnType) {
		BigDecimal sum = BigDecimal.ZERO;
		for (Map.Entry<String, String> entry : dataMap.entrySet()) {
			if (entry.getKey().endsWith(columnType)) {
				String value = StringUtil.isNotEmpty(entry.getValue()) ? entry.getValue() : "0.0";
				sum = sum.add(new BigDecimal(value));
			}
		}
		return sum;
	}

	/**
	 * columnType and entrytype arrive with the same value; the rule id is null, and the lookup
	 * uses the project number mapped from the row type.
	 */
	private BigDecimal getAmount(Map<String, Object> customParams, String columnType, String entrytype,
			String rowType) {
		String itemnumber = projects.get(rowType);
		return getCellAmount(customParams, columnType, entrytype, rowType, itemnumber, null,
				"tccit_beforetax_detail");
	}

	private String getKey(String rowType, String columnType) {
		return rowType + "&" + columnType;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		if (rowIndex > 6) {
			return;
		}
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		String rowType = (String) itemsEntity.getModel().getValue(BeforeTaxDeductTZFormPlugin.ITEM_TYPE);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("columnType", evt.getFieldName());
		customParams.put("entrytype", BeforeTaxDeductTZFormPlugin.ZZJE);
		// The keys go into the form's own params map, so they stay there for later clicks.
		customParams.put("itemnumber", projects.get(rowType));
		customParams.put("entryname", "tccit_beforetax_detail");
		showForm(customParams, "tccit_detail_tz_dialog");
	}

	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calcForTXHandle(() -> calc(customParams));
	}

	@Override
	public void deleteData(EngineModel model) {
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		QFilter itemtypeFilter = new QFilter(BeforeTaxDeductTZFormPlugin.ITEM_TYPE, "in",
				itemTypes);
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq)
				.and(new QFilter("skssqz", "=", skssqz));
		DeleteServiceHelper.delete("tccit_beforetax_summary", new QFilter[] { itemtypeFilter, orgFilter,
				dateFilter });
		clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_beforetax_summary",null);
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(BeforeTaxDeductTZFormPlugin.ZZJE);
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String itemtype = row.getString(BeforeTaxDeductTZFormPlugin.ITEM_TYPE);
		customParams.put("entryname", "tccit_beforetax_detail");
		customParams.put("entrytype", BeforeTaxDeductTZFormPlugin.ZZJE);
		customParams.put("columnType", column);
		customParams.put("itemnumber", projects.get(itemtype));
		return customParams;
	}

	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		return getCalSumResult(customParams);
	}
}
