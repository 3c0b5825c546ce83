/*
 * Builds the asset reserve summary grid for one organisation and tax period, recomputing the
 * stored summary records first when canReCalc allows it. A recompute clears the period's
 * tccit_assets_summary records and stops if the policy's asset3 flag is false. Otherwise it keeps
 * the ASSETS rules whose item number is in itemtypes and builds one record per rule, with the book
 * amount also used as the tax-adjust amount. initData then reads the records back by itemno and
 * appends a total row. Hyperlink clicks and createParams write the rule id and detail-entity keys
 * into the form's own custom-params map, so those keys stay for later readers of that map.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.DataFormat;

public class AssetsReserveFormPlugin extends AbstractEngine
		implements HyperLinkClickListener, Observer {
	public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
	public static final String ITEM_NO = "itemno";
	public static final String ITEM_TYPE = "itemtype";
	public static final String NAME = "name";
	public static final String ZZJE = "zzje";
	public static final String NSTZJE = "nstzje";
	public static final String ORGID = "orgid";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	public static final String RULEID = "ruleid";

	/**
	 * Item numbers mapped to the asset detail entity, built once per plugin instance;
	 * getCalSumResult drops every rule whose item number is not in this set. If the mapping has no
	 * entry for that key, the stream call throws NullPointerException and the plugin cannot be
	 * constructed.
	 */
	private Set<String> itemtypes = ((List<String>) YearAccEngine.getEntityItemMapping().get("tccit_assets_detail")).stream().collect(Collectors.toSet());
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		OpenDraftService.getPolicyCustomer(customParams);
		if (canReCalc(customParams)) {
			calc(customParams);
		}
		initData();
	}

	/**
	 * orgid and both dates are read as strings, so a missing or non-numeric orgid makes
	 * Long.parseLong throw. On an empty query it returns before touching the grid, so no total row
	 * is added. Otherwise it creates one row per record plus one: with 3 records, rows 0 to 2 hold
	 * data and rowIndex ends at 3, the total row.
	 */
	private void initData() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long orgid = Long.parseLong((String) customParams.get(AssetsReserveFormPlugin.ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(AssetsReserveFormPlugin.SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(AssetsReserveFormPlugin.SKSSQZ));
		QFilter orgFilter = new QFilter(AssetsReserveFormPlugin.ORGID, "=", orgid);
		QFilter dateFilter = new QFilter(AssetsReserveFormPlugin.SKSSQQ, "=", skssqq)
				.and(new QFilter(AssetsReserveFormPlugin.SKSSQZ, "=", skssqz));
		String selectFields = "itemno,ruleid,name,itemtype,zzje,nstzje";
		DynamicObjectCollection query = QueryServiceHelper.query("tccit_assets_summary", selectFields,
				new QFilter[] { orgFilter, dateFilter }, "itemno");
		if (CollectionUtils.isEmpty(query))
			return;
		int rowIndex = 0;
		IDataModel model = this.getModel();
		model.deleteEntryData("entryentity");
		model.batchCreateNewEntryRow("entryentity", query.size() +1);
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		DynamicObjectType dot = entryentity.getDynamicObjectType();
		BigDecimal totalAmount = BigDecimal.ZERO;
		for (int i = 0; i < query.size(); i++) {
			DynamicObject dynamicObject = query.get(i);
			DynamicObject dataEntity = entryentity.get(rowIndex);
			// Values go straight onto the row objects, which is why updateView is called after the
			// loop.
			dot.getProperty("itemno").setValueFast(dataEntity, dynamicObject.getString("itemno"));
			dot.getProperty(AssetsReserveFormPlugin.RULEID).setValueFast(dataEntity, dynamicObject.getLong("ruleid"));
			dot.getProperty(AssetsReserveFormPlugin.NAME).setValueFast(dataEntity, dynamicObject.getString("name"));
			dot.getProperty(AssetsReserveFormPlugin.ZZJE).setValueFast(dataEntity,
					formatData(dynamicObject, AssetsReserveFormPlugin.ZZJE, dynamicObject.getString(AssetsReserveFormPlugin.RULEID)));
			dot.getProperty(AssetsReserveFormPlugin.NSTZJE).setValueFast(dataEntity,
					formatData(dynamicObject, AssetsReserveFormPlugin.NSTZJE, dynamicObject.getString(AssetsReserveFormPlugin.RULEID)));
			// The total adds the raw stored amounts, not the rounded display strings, so it can
			// differ slightly from the sum of the shown cells.
			totalAmount = totalAmount.add(dynamicObject.getBigDecimal("zzje"));
			rowIndex++;
		}
		this.getView().updateView("entryentity");
		// The total row is written through model.setValue after the refresh, at the index one past
		// the last data row.
		appendCountRow(query.size(), model, rowIndex, totalAmount);
	}

	/**
	 * The total is rounded half up to two places before formatting: 1234.567 becomes "1234.57".
	 * The row gets itemno size + 1 and ruleid 0, and only its book-amount cell carries the
	 * "<nolink>" prefix.
	 */
	private void appendCountRow(int size, IDataModel model, int rowIndex, BigDecimal totalAmount) {
		String text = DataFormat.formatMicrometer(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toString());
		model.setValue(AssetsReserveFormPlugin.ITEM_NO, size + 1, rowIndex);
		model.setValue(AssetsReserveFormPlugin.RULEID, 0L, rowIndex);
		model.setValue(AssetsReserveFormPlugin.NAME, ResManager.loadKDString("合计", "AssetsReserveFormPlugin_0", "taxc-tccit", new Object[0]), rowIndex);
		model.setValue(AssetsReserveFormPlugin.ZZJE, "<nolink>" + text, rowIndex);
		model.setValue(AssetsReserveFormPlugin.NSTZJE, text, rowIndex);
	}

	/**
	 * Saves only a non-empty result; null from a disabled policy or no matching rules saves
	 * nothing.
	 */
	private DynamicObjectCollection calc(Map<String, Object> customParams) {
		DynamicObjectCollection sum = getCalSumResult(customParams);
		if (sum != null && sum.size() > 0) {
			SaveServiceHelper.save((DynamicObject[]) sum.toArray(new DynamicObject[0]));
		}
		return sum;
	}

	/**
	 * The period's records are cleared before the policy check, so a disabled asset3 flag still
	 * removes the stored summary and yields null. calcSummaryResult also goes through here, so it
	 * clears stored records even though it does not save.
	 */
	private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(AssetsReserveFormPlugin.ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(AssetsReserveFormPlugin.SKSSQQ));
		Date skssqz = DateUtils.stringToDate((String) customParams.get(AssetsReserveFormPlugin.SKSSQZ));
		clearCurrentPeriod(customParams,orgid, skssqq, skssqz, "tccit_assets_summary",null);
		Object policy = customParams.get("policy");
		if (policy != null && !((DynamicObject) policy).getBoolean("asset3")) {
			return null;
		}
		DynamicObjectCollection sum = new DynamicObjectCollection();
		// orglist holds id strings; a null list or a non-numeric entry throws before any rule is
		// read.
		List<String> orglist = (List<String>) customParams.get("orglist");
		List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(
				orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.ASSETS);
		// Rules without an item are dropped here, which keeps the later getDynamicObject("item")
		// calls from seeing null.
		sellRuleList = sellRuleList.stream().filter(s -> s.getDynamicObject("item") != null && itemtypes.contains(s.getDynamicObject("item").getString("number")))
				.collect(Collectors.toList());
		// itemno counts only kept rules, from 1 upward in rule order, so the numbering has no
		// gaps.
		int index = 0;
		for (DynamicObject rule : sellRuleList) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tccit_assets_summary");
			index++;
			dynamicObject.set(AssetsReserveFormPlugin.ITEM_NO, index);
			dynamicObject.set(AssetsReserveFormPlugin.NAME, rule.getString(AssetsReserveFormPlugin.NAME));
			dynamicObject.set(AssetsReserveFormPlugin.RULEID, rule.getLong("id"));
			dynamicObject.set(AssetsReserveFormPlugin.ITEM_TYPE, rule.getDynamicObject("item").getString("number"));
			// The amount is looked up by rule id against the asset detail entity; the item number
			// argument is passed along but getAmount does not forward it.
			BigDecimal income = getAmount(customParams, AssetsReserveFormPlugin.ZZJE,
					rule.getDynamicObject("item").getString("number"), rule.getString("id"));
			dynamicObject.set(AssetsReserveFormPlugin.ZZJE, income);
			dynamicObject.set(AssetsReserveFormPlugin.NSTZJE, income);
			// Each record is stamped with the single orgid from the params, not the orglist
			// entries, and with the exact period dates that initData and the clearing filter match
			// on.
			dynamicObject.set(AssetsReserveFormPlugin.ORGID, orgid);
			dynamicObject.set(AssetsReserveFormPlugin.SKSSQQ, skssqq);
			dynamicObject.set(AssetsReserveFormPlugin.SKSSQZ, skssqz);
			sum.add(dynamicObject);
		}
		return sum;
	}

	/**
	 * Rounds half up to two places before formatting, so a stored 1000 is shown as the formatted
	 * "1000.00".
	 */
	private String formatData(DynamicObject dynamicObject, String columnType,String ruleId) {
		return DataFormat.formatMicrometer(
				dynamicObject.getBigDecimal(columnType).setScale(2, BigDecimal.ROUND_HALF_UP).toString());
	}

	/**
	 * Deletes every summary record for this org whose start and end dates equal the given ones.
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		QFilter orgFilter = new QFilter(AssetsReserveFormPlugin.ORGID, "=", orgid);
		QFilter dateFilter = new QFilter(AssetsReserveFormPlugin.SKSSQQ, "=", skssqq)
				.and(new QFilter(AssetsReserveFormPlugin.SKSSQZ, "=", skssqz));
		DeleteServiceHelper.delete("tccit_assets_summary", new QFilter[] { orgFilter, dateFilter});

	}

	/**
	 * Long.valueOf throws on a non-numeric rule id; column, row type and item number reach
	 * getCellAmount as null.
	 */
	private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, String itemnumber,
			String ruleid) {
		return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid), "tccit_assets_detail");
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int rowIndex = evt.getRowIndex();
		String key = ((Control) evt.getSource()).getKey();
		EntryGrid itemsEntity = this.getControl(key);
		String ruleid = String.valueOf(itemsEntity.getModel().getValue(AssetsReserveFormPlugin.RULEID));
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		customParams.put("entrytype", AssetsReserveFormPlugin.ZZJE);
		customParams.put("columnType", evt.getFieldName());
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		customParams.put("entryname", "tccit_assets_detail");
		showForm(customParams, "tccit_detail_tz_dialog");
	}

	/**
	 * Opens the dialog modally in add-new status, carrying the given params map.
	 */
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
		calc(customParams);
	}

	@Override
	public void deleteData(EngineModel model) {
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_assets_summary",null);
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(AssetsReserveFormPlugin.ZZJE);
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String ruleid = row.getString("ruleid");
		customParams.put("entryname", "tccit_assets_detail");
		customParams.put("entrytype", AssetsReserveFormPlugin.ZZJE);
		customParams.put("columnType", column);
		customParams.put("ruleid", ruleid);
		customParams.put("itemnumber", ruleid);
		return customParams;
	}

	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		return getCalSumResult(customParams);
	}
}
