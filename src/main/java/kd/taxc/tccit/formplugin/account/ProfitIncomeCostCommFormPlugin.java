/*
 * Builds and shows a grid of income and cost summary rows for one organisation and tax period, and
 * works out and saves those rows from rule-detail amounts. calc drives the write path:
 * getCalSumResult clears the period, then evaluates each item type's "{Q[type]}" formula through
 * the recursive calcAmount. Subclasses supply the row formulas, the title rows, the entry type and
 * the check that gates calculation. initData is the read path: it lays the saved rows out in
 * item-type order, and a hyperlink on an amount cell opens the adjustment-detail dialog for that
 * row.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.refactor.formula.parse.ParseUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.YearDraftA1000001SumItemsEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public abstract class ProfitIncomeCostCommFormPlugin extends AbstractEngine implements HyperLinkClickListener {

	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";

	/**
	 * Leaf amounts keyed by getKey(row, column), so each leaf is fetched once per calculation;
	 * getCalSumResult clears it before every run.
	 */
	protected Map<String, BigDecimal> dataMap = new HashMap<>();

	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String AMOUNT = "amount";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		// Hyperlink clicks on the entry grid are routed to hyperLinkClick below.
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * customParams must hold orgid as a numeric string and skssqq/skssqz as date strings, or the
	 * parsing below throws.
	 */
	public void initData(String summaryEntryName, List<String> itemTypes) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

		Long orgid = Long.parseLong(((String) customParams.get("orgid")));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));

		QFilter itemtypeFilter = new QFilter("itemtype", "in", itemTypes);
		QFilter orgFilter = new QFilter("orgid", "=", orgid);
		QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
		String selectFields = "itemtype,amount";

		DynamicObjectCollection query = QueryServiceHelper.query(summaryEntryName, selectFields,
				new QFilter[] { itemtypeFilter, orgFilter, dateFilter }, ITEM_NO);

		// If no summary rows exist for the period, the grid is left as it is rather than emptied.
		if (CollectionUtils.isEmpty(query)) {
			return;
		}

		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		// One row per requested item type, so row i (zero-based) always shows itemTypes.get(i)
		// with item number i + 1.
		model.batchCreateNewEntryRow("entryentity", itemTypes.size());
		DynamicObjectCollection entryentity = (DynamicObjectCollection) model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		int rowIndex = 0;
		for (String itemType : itemTypes) {
			DynamicObject data = entryentity.get(rowIndex);
			// Matches the saved row by item type, not by position, so the display order comes from
			// itemTypes.
			DynamicObject object = query.stream().filter(s -> s.getString("itemtype").equals(itemType)).findFirst()
					.orElse(null);
			dot.getProperty(ITEM_NO).setValueFast(data, rowIndex + 1);
			// With no saved row, the item type is looked up from the enum by item number, and the
			// amount is zero.
			dot.getProperty(ITEM_TYPE).setValueFast(data,
					object == null ? YearDraftA1000001SumItemsEnum.getItemtypeByItemNo(rowIndex + 1)
							: object.getString("itemtype"));
			dot.getProperty("amount").setValueFast(data,
					object == null ? BigDecimal.ZERO : formatData(object.getBigDecimal("amount"), itemType, "amount"));
			rowIndex++;
		}
		this.getView().updateView("entryentity");
	}

	private String formatData(BigDecimal data, String rowtype, String columnType) {
		StringBuilder link = new StringBuilder("<nolink>");
		// Rounds half-up to two places before grouping the digits, e.g. 1234.565 becomes 1234.57.
		String text = DataFormat.formatMicrometer(data.setScale(2, RoundingMode.HALF_UP).toString());
		// Title rows get the "<nolink>" prefix and other rows do not; the columnType argument is
		// not used here.
		if (getTitles().contains(rowtype)) {
			return link.append(text).toString();
		} else {
			return text;
		}
	}

	public void calc(Map<String, Object> customParams, List<String> itemTypes, String summaryEntryName,
			String ruleDetailEntryName) {
		DynamicObjectCollection sum = getCalSumResult(customParams, itemTypes, summaryEntryName, ruleDetailEntryName);
		// Nothing is saved when the check in getCalSumResult fails, because the list comes back
		// empty.
		if (sum != null && sum.size() > 0) {
			SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));
		}
	}

	protected DynamicObjectCollection getCalSumResult(Map<String, Object> customParams, List<String> itemTypes,
			String summaryEntryName, String ruleDetailEntryName) {
		dataMap.clear();
		Long orgid = Long.parseLong(((String) customParams.get("orgid")));
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// 先清空本期数据
		clearCurrentPeriod(null, orgid, skssqq, skssqz, summaryEntryName, new HashSet<>(itemTypes));
		DynamicObjectCollection sum = new DynamicObjectCollection();
		if (checkCalData(customParams)) {
			// 校验数据
			for (String itemType : itemTypes) {
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(summaryEntryName);
				// indexOf gives the first position of the type, so the numbers run 1..n when
				// itemTypes has no duplicates.
				dynamicObject.set("itemno", itemTypes.indexOf(itemType) + 1);
				dynamicObject.set("itemtype", itemType);
				dynamicObject.set("amount",
						calcAmount("{Q[" + itemType + "]}", customParams, "amount", ruleDetailEntryName));

				dynamicObject.set("orgid", orgid);
				dynamicObject.set("skssqq", skssqq);
				dynamicObject.set("skssqz", skssqz);
				sum.add(dynamicObject);
			}
		}
		return sum;
	}

	/**
	 * Static, so every instance shares it. It holds the unadjusted result of rows 002 and 003
	 * under "originalamount_" plus the row type.
	 */
	public static Map<String, String> cacheLevel1Map = new HashMap<String, String>();

	/**
	 * Replaces each {Q[type]} token in the expression with a number and evaluates the result. A
	 * type that has its own formula is worked out by recursion; a leaf type comes from getAmount
	 * via dataMap. For example, "{Q[001]}" expands to "{Q[001_01]}+{Q[001_02]}", each of those
	 * expands to its leaf sum, and the figures are added back up.
	 */
	private String calcAmount(String calExpression, Map<String, Object> customParams, String columnType,
			String ruleDetailEntryName) {
		List<String> expList = ParseUtils.parseformula(calExpression);
		for (String exp : expList) {
			String currentRowType = exp.replace("{Q[", "").replace("]}", "");
			String key = getKey(currentRowType, columnType);
			// A non-null formula marks a title row; the recursion ends only when every branch
			// reaches leaf rows.
			if (getCalExpression(currentRowType, customParams) != null) {

				String amount = calcAmount(getCalExpression(currentRowType, customParams), customParams, columnType,
						ruleDetailEntryName);
				// 记录单元格原始计算数据
				if ("003".equals(currentRowType) || "002".equals(currentRowType)) {
					cacheLevel1Map.put("originalamount_" + currentRowType, amount);
					DynamicObjectCollection results = getSDTZOriginalAmount(customParams, currentRowType,
							getEntrytype(customParams));
					// Only the first matching adjustment record is used, and its adjustamount is
					// added to the computed value; e.g. 500 plus an adjustment of -20 gives 480.
					if (results.size() > 0) {
						DynamicObject itemObj = results.get(0);
						BigDecimal adjustamount = itemObj.getBigDecimal("adjustamount");
						BigDecimal itemAmount = new BigDecimal(amount).add(adjustamount);
						amount = itemAmount.toString();
					}
				}

				// String replace swaps every occurrence of the token, so a row repeated in one
				// formula is substituted once.
				calExpression = calExpression.replace(exp, amount);
			} else {
				if (dataMap.get(key) == null) {
					BigDecimal amount = getAmount(customParams, columnType, currentRowType, ruleDetailEntryName);
					dataMap.put(key, amount);
				}
				calExpression = calExpression.replace(exp, dataMap.get(key).toPlainString());
			}
		}
		return CalculateService.calculate(calExpression);
	}

	/**
	 * Looks up adjustment records in tccit_adjust_detail for the org, the exact period and the
	 * entry type. The item number may match either as given or with a trailing underscore.
	 */
	protected DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber,
			String entrytype) {
		List<QFilter> qFilters = new ArrayList<QFilter>(8);
		Object orgid = customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		qFilters.add(new QFilter("org", "=", Long.parseLong((String) orgid)));
		qFilters.add(new QFilter("skssqq", "=", skssqq));
		qFilters.add(new QFilter("skssqz", "=", skssqz));
		qFilters.add(new QFilter("itemnumber", "=", itemnumber).or(new QFilter("itemnumber", "=", itemnumber + "_")));
		qFilters.add(new QFilter("entrytype", "=", entrytype));
		return QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount,adjustamount",
				qFilters.toArray(new QFilter[qFilters.size()]));
	}

	protected BigDecimal getAmount(Map<String, Object> customParams, String columnType, String rowType,
			String ruleDetailEntryName) {
		// For the tccit_dg_a100000_1_det rule entry, row 002 is read under item number 110; every
		// other row is read under its own type.
		String itemnumber = "tccit_dg_a100000_1_det".equals(ruleDetailEntryName) && "002".equals(rowType) ? "110"
				: rowType;
		return getCellAmount(customParams, columnType, getEntrytype(customParams), rowType, itemnumber, null,
				ruleDetailEntryName);
	}

	protected static String getKey(String rowType, String columnType) {
		// Joins row and column into a cache key, e.g. ("1010101", "amount") gives
		// "1010101&amount".
		return rowType + "&" + columnType;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		String formId = itemsEntity.getView().getFormShowParameter().getFormId();
		// Reads the item type of the grid's current row, which is the row whose link was clicked.
		String itemtype = String.valueOf(itemsEntity.getModel().getValue(ITEM_TYPE));
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Boolean isExists110Rules = (Boolean) customParams.getOrDefault("isExists110Rules", false);
		// On the tccit_dg_a100000_1_list form, row 002 opens the detail for item 110, but only
		// when the caller passed isExists110Rules as true.
		itemtype = "tccit_dg_a100000_1_list".equals(formId) && "002".equals(itemtype) && isExists110Rules ? "110"
				: itemtype;
		// These keys go into the form's own parameter map, which is then handed to the dialog.
		customParams.put("columnType", evt.getFieldName());
		customParams.put("itemnumber", itemtype);
		showForm(customParams, TCCIT_DETAIL_TZ_DIALOG);
	}

	private void showForm(Map<String, Object> customParams, String formId) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setCustomParams(customParams);
		this.getView().showForm(parameter);
	}

	public abstract String getCalExpression(String rowType, Map<String, Object> customParams);

	public abstract Set<String> getTitles();

	public abstract boolean checkCalData(Map<String, Object> customParams);

	public abstract String getEntrytype(Map<String, Object> customParams);

}
