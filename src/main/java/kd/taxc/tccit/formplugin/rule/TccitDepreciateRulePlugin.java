/*
 * Drives a tax rule form with three parallel entry grids, each identified by a prefix ("normal",
 * "quick", "origin"). The prefix is joined to shared field names, so one path serves all three
 * grids: a button operation opens a filter-condition or advanced-config dialog for the focused
 * row, and closedCallBack writes the dialog's result back into that grid's fields. The F7 pickers
 * for the depreciation type and the three table fields are narrowed before they open. Changing a
 * row's amount field reloads that row's default advanced configuration.
 */
package kd.taxc.tccit.formplugin.rule;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class TccitDepreciateRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * Bill number of the rule type whose data-source rules are the only tables offered by the
	 * three table pickers in beforeF7Select.
	 */
	private static final String RULE_TYPE_CODE = "RULE-CIT-YJ-ZCJSZJTX";

	/**
	 * Suffix joined to a grid prefix, so "normal" gives the grid key "normalentryentity".
	 */
	private static final String ENTRY_ENTITY = "entryentity";

	/**
	 * Like ENTRY_ENTITY, these two keys are suffixes joined to a grid prefix to name the row's
	 * filter description and filter JSON fields.
	 */
	private static final String KEY_FILTERCONDITION = "filtercondition";
	private static final String KEY_CONDITIONJSON = "conditionjson";

	/**
	 * 绑定监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		// 折旧摊销类型
		BasedataEdit depreciatetype = this.getControl("depreciatetype");
		// Each control registered here runs beforeF7Select, which applies the "acce" type and the
		// JSZJ1020 exclusion to all four pickers.
		depreciatetype.addBeforeF7SelectListener(this);

		BasedataEdit normaltable = this.getControl("normaltable");
		normaltable.addBeforeF7SelectListener(this);

		BasedataEdit quicktable = this.getControl("quicktable");
		quicktable.addBeforeF7SelectListener(this);

		BasedataEdit originTable = this.getControl("origintable");
		originTable.addBeforeF7SelectListener(this);
	}

	/**
	 * Handles two kinds of Donothing operations. "xxxsetting" opens the filter-condition dialog,
	 * and "xxxadvancedconf" opens the advanced configuration, in both cases for the focused row of
	 * grid "xxx".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		if (args.getSource() instanceof Donothing) {
			String operateKey = ((Donothing) args.getSource()).getOperateKey();
			if (Arrays.asList("normalsetting", "quicksetting", "originsetting").contains(operateKey)) {

				// For example, "quicksetting" gives the prefix "quick", so the grid is
				// "quickentryentity" and the table field is "quicktable".
				String suffix = getSuffixByOperateKey(operateKey);

				EntryGrid entryentity = getControl(suffix + ENTRY_ENTITY);
				int focusRow = entryentity.getEntryState().getFocusRow();
				// Without a table chosen on the focused row a tip is shown and nothing opens.
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue(suffix + "table", focusRow);
				if (tabletype == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
							"TccitDepreciateRulePlugin_0", "taxc-tccit", new Object[0]));
					return;
				}

				// The name is used as the entity number by default. The sub-entity name replaces
				// it only when ischild is the string "false" and subname is not blank.
				String ischild = tabletype.getString("ischild");
				String entityNumber = tabletype.getString("name");
				if ("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
					entityNumber = tabletype.getString("subname");
				}
				// The action id passed here is prefix + "setting", which is the same string
				// closedCallBack compares against to find the grid to fill.
				this.openSettingPageNew(focusRow, tabletype.getLong("id"), entityNumber, suffix + ENTRY_ENTITY,
						suffix + KEY_CONDITIONJSON, suffix + KEY_FILTERCONDITION, suffix + "setting");
			}

			// The three advanced-config branches differ only in the grid prefix. Each one builds
			// an AdvanceConfDto from the row's stored config JSON and exchange-rate JSON, then
			// passes it to RuleTemplateService. closedCallBack picks up the result by any action
			// id that contains this operate key.
			if ("normaladvancedconf".equals(((Donothing) args.getSource()).getOperateKey())) {
				EntryGrid entryentity = getControl("normalentryentity");
				int focusRow = entryentity.getEntryState().getFocusRow();
				// A null amount field is still passed on. Only a missing table stops the dialog
				// and shows a tip.
				DynamicObject amountfield = (DynamicObject) this.getModel().getValue("normalamountfield", focusRow);
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("normaltable", focusRow);
				if (tabletype != null) {
					Long tableEntityId = tabletype.getLong("id");
					String advancedconfjson = (String) this.getModel().getValue("normaladvancedconfjson", focusRow);
					AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, null, null);
					String exratejson = (String) this.getModel().getValue("normalexratejson", focusRow);
					advanceConfDto.setConvertExrateJson(exratejson);
					RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield,
							tableEntityId, this.getView(), focusRow, "normalentryentity", this);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
							"TccitDepreciateRulePlugin_0", "taxc-tccit", new Object[0]));
				}
			}

			if ("quickadvancedconf".equals(((Donothing) args.getSource()).getOperateKey())) {
				EntryGrid entryentity = getControl("quickentryentity");
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject amountfield = (DynamicObject) this.getModel().getValue("quickamountfield", focusRow);
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("quicktable", focusRow);
				if (tabletype != null) {
					Long tableEntityId = tabletype.getLong("id");
					String advancedconfjson = (String) this.getModel().getValue("quickadvancedconfjson", focusRow);
					AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, null, null);
					String exratejson = (String) this.getModel().getValue("quickexratejson", focusRow);
					advanceConfDto.setConvertExrateJson(exratejson);
					RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield,
							tableEntityId, this.getView(), focusRow, "quickentryentity", this);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
							"TccitDepreciateRulePlugin_0", "taxc-tccit", new Object[0]));
				}
			}

			if ("originadvancedconf".equals(((Donothing) args.getSource()).getOperateKey())) {
				EntryGrid entryentity = getControl("originentryentity");
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject amountfield = (DynamicObject) this.getModel().getValue("originamountfield", focusRow);
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("origintable", focusRow);
				if (tabletype != null) {
					Long tableEntityId = tabletype.getLong("id");
					String advancedconfjson = (String) this.getModel().getValue("originadvancedconfjson", focusRow);
					AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, null, null);
					String exratejson = (String) this.getModel().getValue("originexratejson", focusRow);
					advanceConfDto.setConvertExrateJson(exratejson);
					RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield,
							tableEntityId, this.getView(), focusRow, "originentryentity", this);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。",
							"TccitDepreciateRulePlugin_0", "taxc-tccit", new Object[0]));
				}
			}
		}
	}

	/**
	 * Gets the grid prefix by removing every occurrence of "setting". For example, "originsetting"
	 * becomes "origin", and a key not ending in "setting" gives an empty prefix.
	 */
	private String getSuffixByOperateKey(String key) {
		String suffix = "";
		if (key.endsWith("setting")) {
			suffix = key.replace("setting", "");
		}
		return suffix;
	}

	/**
	 * 设置过滤条件
	 */
	protected void openSettingPage(int rowIndex, String filterpage, String entityfield, String conditionjson,
			String actionId, String table) {
		// getEntryRowEntity is cast without a check, so rowIndex must point to an existing row of
		// the entry.
		DynamicObject selectedRow = (DynamicObject) this.getModel().getEntryRowEntity(entityfield, rowIndex);
		DynamicObject tableDynamic = selectedRow.getDynamicObject(table);
		if (tableDynamic == null) {
			return;
		}
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_filtercondition");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityNumber", filterpage);
		formshowParameter.setCustomParam("entityId", tableDynamic.get("id"));
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		// The org is checked only after the parameters are built, so an empty org stops the dialog
		// from opening at all.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return;
		}
		formshowParameter.setCustomParam("orgid", org.getString("id"));
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formshowParameter);
	}

	/**
	 * Unlike openSettingPage, this version takes the entity id and number from the caller and also
	 * sends the current filter description. It still opens the dialog when the org or rule type is
	 * missing, and simply leaves those parameters out.
	 */
	protected void openSettingPageNew(int rowIndex, long entityId, String entityNumber, String entityfield,
			String conditionjson, String filterCondition, String actionId) {
		DynamicObject selectedRow = (DynamicObject) this.getModel().getEntryRowEntity(entityfield, rowIndex);
		FormShowParameter formshowParameter = new FormShowParameter();
		formshowParameter.setFormId("bdtaxr_filtercondition");
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		formshowParameter.setCustomParam("description", selectedRow.get(filterCondition));
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		String ruleType;
		// The rule type comes from the form's own "ruletype" field when the entity has one.
		// Otherwise it comes from the parameters this form was opened with.
		if (this.getModel().getDataEntityType().getProperties().containsKey("ruletype")) {
			ruleType = (String) this.getModel().getValue("ruletype");
		} else {
			ruleType = (String) this.getView().getFormShowParameter().getCustomParams().get("ruletype");
		}
		if (null != ruleType) {
			formshowParameter.setCustomParam("ruletype", ruleType);
		}
		if (org != null) {
			formshowParameter.setCustomParam("orgid", org.getString("id"));
		}
		formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formshowParameter);
	}

	/**
	 * 回填
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {

		// The filter results are written to the grid's current row, read at close time. They do
		// not go to the focus row captured when the dialog was opened. A null return, such as a
		// dialog closed without confirming, leaves the row unchanged.
		if ("normalsetting".equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("normalentryentity");
				// 过滤条件描述
				this.getModel().setValue("normalfiltercondition", filterData.get("filterdescription"), currentRowIndex);
				// 过滤条件json
				this.getModel().setValue("normalconditionjson", filterData.get("filtervalue"), currentRowIndex);
			}
		}

		if ("quicksetting".equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = getModel().getEntryCurrentRowIndex("quickentryentity");
				getModel().setValue("quickfiltercondition", filterData.get("filterdescription"), currentRowIndex);
				getModel().setValue("quickconditionjson", filterData.get("filtervalue"), currentRowIndex);
			}
		}

		if ("originsetting".equals(evt.getActionId())) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = getModel().getEntryCurrentRowIndex("originentryentity");
				getModel().setValue("originfiltercondition", filterData.get("filterdescription"), currentRowIndex);
				getModel().setValue("originconditionjson", filterData.get("filtervalue"), currentRowIndex);
			}

		}

		// 高级配置
		if (evt.getActionId().contains("normaladvancedconf")) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("normalentryentity");
				this.getModel().setValue("normaladvancedconf", filterData.get("advancedconf"), currentRowIndex);
				this.getModel().setValue("normaladvancedconfjson", filterData.get("advancedconfjson"), currentRowIndex);
				this.getModel().setValue("normalexratejson", filterData.get("convert_rate_json"), currentRowIndex);
			}
		}

		if (evt.getActionId().contains("quickadvancedconf")) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = getModel().getEntryCurrentRowIndex("quickentryentity");
				getModel().setValue("quickadvancedconf", filterData.get("advancedconf"), currentRowIndex);
				getModel().setValue("quickadvancedconfjson", filterData.get("advancedconfjson"), currentRowIndex);
				getModel().setValue("quickexratejson", filterData.get("convert_rate_json"), currentRowIndex);
			}
		}

		if (evt.getActionId().contains("originadvancedconf")) {
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if (filterData != null) {
				int currentRowIndex = getModel().getEntryCurrentRowIndex("originentryentity");
				getModel().setValue("originadvancedconf", filterData.get("advancedconf"), currentRowIndex);
				getModel().setValue("originadvancedconfjson", filterData.get("advancedconfjson"), currentRowIndex);
				getModel().setValue("originexratejson", filterData.get("convert_rate_json"), currentRowIndex);

			}
		}
	}

	/**
	 * Runs for all four pickers registered in registerListener. Every one gets the "acce" type and
	 * hides number JSZJ1020 from both the list and the tree.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		formShowParameter.setCustomParam("type", "acce");

		QFilter hideFilter = new QFilter("number", "!=", "JSZJ1020");
		formShowParameter.getListFilterParameter().setFilter(hideFilter);

		List<QFilter> treeFilters = formShowParameter.getTreeFilterParameter().getQFilters();
		treeFilters.add(hideFilter);

		// Only the three table pickers, and not depreciatetype, are also limited to the org and to
		// data-source rules of RULE_TYPE_CODE.
		if ("normaltable".equals(evt.getProperty().getName()) || "quicktable".equals(evt.getProperty().getName())
				|| "origintable".equals(evt.getProperty().getName())) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				formShowParameter.setUseOrgId(org.getLong("id"));
			}
			QFilter filter = new QFilter("basedataid.billno", "=", RULE_TYPE_CODE);
			// The ids are read at the moment the picker opens. If no rule matches, the "in" filter
			// gets an empty list.
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",
					new QFilter[] { filter });
			formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in",
					collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
		}

	}

	/**
	 * Reacts to any field whose name ends in "amountfield". For example, "normalamountfield" gives
	 * the prefix "normal", and that grid's current row then gets default advanced-config values.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String eventName = e.getProperty().getName();
		if (eventName.endsWith("amountfield")) {
			String suffix = eventName.replace("amountfield", "");
			// Only the first entry of the change set is read. Clearing the amount field returns
			// before any defaults are written.
			DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = this.getModel().getEntryCurrentRowIndex(suffix + "entryentity");
			if (changeAmount == null) {
				return;
			}
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue(suffix + "table", rowIndex);
			DynamicObject amountfield = (DynamicObject) this.getModel().getValue(suffix + "amountfield", rowIndex);
			RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(), rowIndex, tabletype, amountfield,
					suffix + "advancedconf", suffix + "advancedconfjson");
		}

	}

}
