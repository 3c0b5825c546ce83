/*
 * Drives the edit form of an annual corporate income tax rule that holds ten parallel entry grids,
 * told apart only by a key suffix: "" and "1" to "9". Every field key is a base name plus that
 * suffix, so each handler serves all grids at once. Choosing a data source (table) clears and
 * presets the amount field and filter. Choosing an amount field sets the absolute flag and the
 * advanced-config defaults. Toolbar operations open filter or advanced-config dialogs, whose
 * results return through closedCallBack under an action id that carries the same suffix. Custom
 * params from the opening page (orgid, type, ruletype, ruledetail, operateType, iscopy) set the
 * initial values and decide which buttons are shown.
 */
package kd.taxc.tccit.formplugin.year.rule;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelBinder;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IYearCustomRuleExtService;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.rule.CustomDataSourceService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.DynamicYearRuleEnum;
import kd.taxc.tccit.common.enums.RuleAmountFieldEnum;
import kd.taxc.tccit.common.enums.RuleTypeNodeEnum;
import kd.taxc.tccit.common.utils.DynamicRuleTypeConstantUtils;
import kd.taxc.tccit.common.utils.RuleItemUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 企业所得税年度-规则模版,用于设置过滤条件和高级设置（各规则类型暂时共用）
 */
public class RuleTemplateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	private final static Log logger = LogFactory.getLog(RuleTemplateFormPlugin.class);

	/**
	 * Base keys that are combined with a grid suffix, e.g. conditionjson3 holds the serialized
	 * filter of grid "3" and filtercondition3 holds its readable description.
	 */
	private static final String KEY_FILTERCONDITION = "filtercondition";
	private static final String KEY_CONDITIONJSON = "conditionjson";

	/** 规则单据页面对应的billentity，及需保持一致的字段后缀 */
	private static final Map<String, String> formToBillMap = new LinkedHashMap<>();
	/**
	 * The leading "" suffix is the base grid, whose fields carry no suffix at all; "1" to "9" name
	 * the other nine grids of the same page.
	 */
	private static final Map<String, String[]> billEntitySuffix = new LinkedHashMap<>();
	/**
	 * Controls locked and toolbar items hidden when the form is opened from the query page, which
	 * leaves it read-only.
	 */
	private static final String[] DISABLEBUTTON = { "name","item", "entryentity" };
	private static final String[] INVISABLEBUTTON = { "bar_disable","bar_save" };
	/**
	 * Item number that excludeDataSouce treats apart for the RULE-CIT-HJ-SRCB rule code.
	 */
	private static final  String PROFIT_ITEM_CODE = "110";
	/**
	 * Project types that make excludeDataSouce drop the tccit_new_invest_asset data sources for
	 * the RULE-CIT-HJ-SRTZ-TZZCCZSY rule code.
	 */
	private static final  String CJQRCZ = "cjqrcz";
	private static final  String SWQRCZ = "swqrcz";

	static {
		// Only tccit_year_rule is registered, so getBillEntitys returns null for any other entity
		// name.
		formToBillMap.put("tccit_year_rule", "tccit_year_rule");
		billEntitySuffix.put("tccit_year_rule", new String[] { "", "1","2", "3", "4", "5","6", "7", "8", "9" });
	}

	
	@Override
	public void initialize() {
		// A parent form of "tccit_n_rule_query" turns the page into a read-only view.
		String parentform = this.getView().getFormShowParameter().getParentFormId();
		if (null != parentform && "tccit_n_rule_query".equals(parentform)) {
			this.getView().setEnable(false, DISABLEBUTTON);
			this.getView().setVisible(false, INVISABLEBUTTON);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit item = (BasedataEdit) this.getControl("item");
		item.addBeforeF7SelectListener(this);
		// The F7 listeners for the amount field and data-source field of every grid must be
		// registered here so that beforeF7Select can filter their lists; if the entity is
		// unmapped, only the item listener is added.
		String[] entitys = getBillEntitys();
		if (entitys != null) {
			for (String entitySuffix : entitys) {
				BasedataEdit amountfield = (BasedataEdit) this.getControl("amountfield"+entitySuffix);
				amountfield.addBeforeF7SelectListener(this);
				BasedataEdit tablefield = (BasedataEdit) this.getControl("table"+entitySuffix);
				tablefield.addBeforeF7SelectListener(this);
			}
		}
	}

	/**
	 * 根据当前单据实体，获取属性后缀
	 * 
	 * @return
	 */
	private String[] getBillEntitys() {
		// Entity name tccit_year_rule maps to itself and then to the ten suffixes; any other name
		// yields null at the first lookup and null again at the second.
		String currentPage = this.getModel().getDataEntityType().getName();
		String entityName = formToBillMap.get(currentPage);
		return billEntitySuffix.get(entityName);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The opening page's orgid becomes the rule's org, which openSettingPage later requires
		// before it opens the filter dialog.
		Object orgid = customParams.get("orgid");
		this.getModel().setValue("org", orgid);
		String type = (String) customParams.get("type");
		// The item type chooses which base data tree the item field draws from; see getItemType.
		String itemType = getItemType(type);
		this.getModel().setValue("itemtype", itemType);
		Object ruletype = customParams.get("ruletype");
		// A missing ruletype param defaults the new rule to "private".
		if (null == ruletype) {
			this.getModel().setValue("ruletype", "private");
		} else {
			this.getModel().setValue("ruletype", ruletype);
		}
		// Runs after the defaults are set, because for addSysRule it sets ruletype to "private"
		// again.
		this.initBtnStatus(customParams);
	}

	/**
	 * 根据规则类型获取项目基础资料标识
	 * 
	 * @param type
	 * @return
	 */
	private String getItemType(String type) {
		String itemType = "";
		// For the custom-rule node, element 0 of the list that callReplaceIfPresent returns is
		// taken; each extension is asked for getYearCustomRuleF7Number(type). For SSYH the item
		// type is tpo_discount_tree, and for every other type it is tpo_yearitems_tree.
		if (RuleTypeNodeEnum.HJ_CUSTOM_RULE.getType().equals(type)) {
			itemType = (String) RuleService
					.getYearCoustomRuleExtServices().callReplaceIfPresent(
							ext -> ((IYearCustomRuleExtService) ext).getYearCustomRuleF7Number(type))
					.get(0);
		} else {
			if (RuleTypeNodeEnum.SSYH.getType().equals(type)) {
				itemType = "tpo_discount_tree";
			} else {
				itemType = "tpo_yearitems_tree";
			}
		}
		return itemType;
	}

	@Override
	public void loadData(LoadDataEventArgs e) {
		super.loadData(e);
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// A non-blank ruledetail is a serialized rule that replaces the loaded data; when it is
		// blank, normal loading is kept.
		String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
		if (StringUtils.isNotBlank(ruledetail)) {
			String formId = ((BillModel) e.getSource()).getDataEntityType().getName();
			// Rebuilds the entity from the string against the current form's entity type.
			DynamicObject obj = DynamicObjectUtils.serializeToDataEntity(ruledetail, formId);
			String operateSource = (String) customParams.getOrDefault("operateSource", "");
			// 复制时重新生成编码
			if ("tpo_rule".equals(operateSource)) {
				Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
				if (iscopy) {
					// A copy opened from tpo_rule gets a fresh number from the form's code rule,
					// using the copied object's org id, and is marked private.
					String number = CodeRuleServiceHelper.getNumber(formId, obj, obj.getString("org.id"));
					obj.set("number", number);
					obj.set("ruletype", "private");
				}
			}
			// Swaps the rebuilt (and possibly renumbered) object in as the page's data entity.
			e.setDataEntity(obj);
		}
		// Button visibility is recomputed on load as well as on create, because ruledetail and
		// iscopy can differ between the two paths.
		this.initBtnStatus(customParams);
	}

	/**
	 * Sets button visibility from the custom params. For addSysRule, bar_save is hidden and
	 * ruletype is forced to "private". When ruledetail is present and it is a copy, bar_save is
	 * hidden. When ruledetail is present and it is not a copy, bar_disable and saverule are
	 * hidden. When ruledetail is absent, only saverule is hidden.
	 */
	private void initBtnStatus(Map<String, Object> customParams) {
		String operation = (String) customParams.get("operateType");
		String ruledetail = (String) customParams.getOrDefault("ruledetail", "");
		// 新增系统规则(新增不显示保存按钮)
		if ("addSysRule".equals(operation)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save" });
			if ("addSysRule".equals(operation)) {
				try {
					// A failure while setting the value is logged and does not stop the form from
					// opening.
					this.getModel().setValue("ruletype", "private");
				} catch (Exception e) {
					logger.error(e);
				}
			}
		}
		// 存在规则明细：复制时隐藏保存按钮
		if (!"addSysRule".equals(operation) && StringUtils.isNotBlank(ruledetail)) {
			Boolean iscopy = (Boolean) customParams.getOrDefault("iscopy", Boolean.FALSE);
			if (iscopy) {
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_save" });
			} else {
				// 编辑系统规则(隐藏保存按钮、停用)
				this.getView().setVisible(Boolean.FALSE, new String[] { "bar_disable", "saverule" });
			}

		}
		if (!"addSysRule".equals(operation) && StringUtils.isBlank(ruledetail)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "saverule" });
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// A copied bill hides saverule, the same as the no-ruledetail case in initBtnStatus.
		this.getView().setVisible(Boolean.FALSE, new String[] { "saverule" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only Donothing operations are handled. An operate key such as "setting2" or
		// "setadvancedconf2" gives suffix "2", while plain "setting" gives "" and targets the base
		// grid.
		if (args.getSource() instanceof Donothing) {
			String key = ((Donothing) args.getSource()).getOperateKey();
			String entitySuffix = key;
			if(key.startsWith("setting")  || key.startsWith("setadvancedconf") ) {
				if (key.startsWith("setting") ) {
					entitySuffix = entitySuffix.replace("setting", "");
				}
				if (key.startsWith("setadvancedconf") ) {
					entitySuffix = entitySuffix.replace("setadvancedconf", "");
				}
				EntryGrid entryentity = (EntryGrid) this.getControl("entryentity"+entitySuffix);
				// Both dialogs work on the grid's focus row, and that row must already have a data
				// source; otherwise the operation is cancelled with a tip.
				int focusRow = entryentity.getEntryState().getFocusRow();
				DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table"+entitySuffix, focusRow);
				if(tabletype==null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-tccit", new Object[0]));
					args.setCancel(true);
					return;
				}
				//条件设置时，如果是存在分组的数据源，标识使用子实体的名称
				if(key.startsWith("setting")) {
					// For a grouped data source whose ischild is "false" and whose subname is set,
					// the filter dialog is given the sub-entity name instead of name.
					String ischild=tabletype.getString("ischild");
					String entityNumber=tabletype.getString("name");
					if("false".equals(ischild) && StringUtil.isNotBlank(tabletype.getString("subname"))) {
						entityNumber=tabletype.getString("subname");
					}
					String type = String.valueOf(this.getModel().getValue("type"));
					String number = this.getModel().getValue("item") != null ? ((DynamicObject) this.getModel().getValue("item")).getString("number") : "";
					int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
					String projecttype = "";
					// For a suffixed grid, projecttype comes from the DynamicYearRuleEnum whose
					// metadata suffix equals the grid suffix. The base grid instead reads the
					// projecttype column of its current row.
					if (StringUtil.isNotEmpty(entitySuffix)) {
						List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type, number);
						if (CollectionUtils.isNotEmpty(ruleTypes)) {
							String suffix = entitySuffix;
							projecttype = ruleTypes.stream().filter(s -> s.getMetadatasuffix().equals(suffix)).findFirst().get().getProjecttype();
						}
					} else {
						projecttype = (String) this.getModel().getValue("projecttype" + entitySuffix, rowIndex);
					}
					// The rule code built from type, item number and project type is passed to the
					// dialog as ruleCode.
					String ruleCode = RuleItemUtils.getRuleCode(type, number, projecttype);
					// 金额字段 获取 过滤条件字段配置
					DynamicObject item = (DynamicObject) this.getModel().getValue("item");
					String filterName = "";
					if(item != null) {
						String itemNumber = item.getString("number");
						// filterName stays empty unless the item number and entity number match a
						// RuleAmountFieldEnum; openSettingPage passes it only when it is
						// non-empty.
						RuleAmountFieldEnum ruleAmountFieldEnum = RuleAmountFieldEnum.byItemNumberAndEntry(itemNumber, entityNumber);
						if(ruleAmountFieldEnum != null) {
							filterName = ruleAmountFieldEnum.getFilterName();
						}
					}
					// Action id "setting"+suffix (e.g. "setting2") lets closedCallBack write the
					// result back into the matching grid.
					this.openSettingPage(focusRow, tabletype.getLong("id"), entityNumber,
							"entryentity"+entitySuffix,
							KEY_CONDITIONJSON+entitySuffix,
							"setting"+entitySuffix,entitySuffix,ruleCode, filterName);
				}
				if(key.startsWith("setadvancedconf")) {
					// Collects the focus row's amount field, advanced config json, data type, VAT
					// rate and exchange-rate json into an AdvanceConfDto. It then hands that DTO,
					// the operation args, the grid and this plugin to
					// RuleTemplateService.operationConfigClick.
					DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield"+entitySuffix, focusRow);
					long tableEntityId = tabletype.getLong("id");
					String advancedconfjson = (String) this.getModel().getValue("advancedconfjson"+entitySuffix, focusRow);
					String datatype = (String) this.getModel().getValue("datatype"+entitySuffix, focusRow);
					BigDecimal vatrate = (BigDecimal) this.getModel().getValue("vatrate"+entitySuffix, focusRow);
					AdvanceConfDto advanceConfDto = new AdvanceConfDto(advancedconfjson, datatype, vatrate);
					String exratejson = (String) this.getModel().getValue("exratejson"+entitySuffix, focusRow);
					advanceConfDto.setConvertExrateJson(exratejson);
					RuleTemplateService.operationConfigClick(advanceConfDto, args, entryentity, amountfield, tableEntityId, this.getView(),
							focusRow, "entryentity"+entitySuffix, this);
				}
			}
			
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		// saverule passes the whole data entity and the opening page's custom params to
		// RuleTemplateService.saveRule, then shows a success tip.
		if (operateKey.equals("saverule")) {
			// 保存页面基本信息
			DynamicObject ruleObject = this.getModel().getDataEntity(true);
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			RuleTemplateService.saveRule(ruleObject, customParams);
			// 默认提示
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "YearBranchPolicyEdit_0", "taxc-tccit", new Object[] {}));
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		
		// Action id "setting5" gives suffix "5", so the returned filterdescription and filtervalue
		// land in filtercondition5 and conditionjson5 of the current row. Null return data leaves
		// the row unchanged.
		if (evt.getActionId().startsWith("setting")) {
			String key = evt.getActionId();
			String entitySuffix = key.replace("setting", "");
			@SuppressWarnings("unchecked")
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if(filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
				this.getModel().setValue(KEY_FILTERCONDITION + entitySuffix, filterData.get("filterdescription"), currentRowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + entitySuffix, filterData.get("filtervalue"), currentRowIndex);
			}
		}
		if (evt.getActionId().startsWith("setadvancedconf")) {
			String key = evt.getActionId();
			String entitySuffix = key.replace("setadvancedconf", "");
			@SuppressWarnings("unchecked")
			Map<String, Object> filterData = (Map<String, Object>) evt.getReturnData();
			if(filterData != null) {
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + entitySuffix);
				// The returned keys map onto the row's fields; the key convert_rate_json is stored
				// in exratejson.
				this.getModel().setValue("advancedconf" + entitySuffix, filterData.get("advancedconf"), currentRowIndex);
				this.getModel().setValue("advancedconfjson" + entitySuffix, filterData.get("advancedconfjson"), currentRowIndex);
				this.getModel().setValue("vatrate" + entitySuffix, filterData.get("vatrate"), currentRowIndex);
				this.getModel().setValue("exratejson" + entitySuffix, filterData.get("convert_rate_json"), currentRowIndex);
			}
		}
	}

	/**
	 * Opens the bdtaxr_filtercondition page as a modal dialog for one entry row, preloaded with
	 * that row's current filter json and description. The result comes back to closedCallBack
	 * under actionId.
	 */
	protected void openSettingPage(int rowIndex, long entityId, String entityNumber, String entityfield, String conditionjson,
			String actionId,String entitySuffix,String ruleCode, String filterName) {
		// 获取分录选中行实体
		DynamicObject selectedRow = this.getModel().getEntryRowEntity(entityfield, rowIndex);
		// 创建 FormShowParameter 对象，用于打开新页面
		FormShowParameter formshowParameter = new FormShowParameter();
		// 设置页面标识
		formshowParameter.setFormId("bdtaxr_filtercondition");
		// 设置返回事件，用于接收用户在新页面中设置的筛选条件，参数为当前页面标识与回调事件标识
		CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
		formshowParameter.setCloseCallBack(closeCallBack);
		// 设置所需的实体标识与筛选条件，设置至页面的自定义参数中
		formshowParameter.setCustomParam("entityId", entityId);
		formshowParameter.setCustomParam("entityNumber", entityNumber);
		formshowParameter.setCustomParam("filterJson", selectedRow.get(conditionjson));
		formshowParameter.setCustomParam("description", selectedRow.get(KEY_FILTERCONDITION+entitySuffix));
		formshowParameter.setCustomParam("ruleCode", ruleCode);
		if(StringUtil.isNotEmpty(filterName)){
			formshowParameter.setCustomParam("filterName", filterName);
		}
		//传递组织参数
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// ruletype is read from the model when the entity has that property; otherwise it comes
		// from the opening page's custom params. It is passed on only if it is non-null.
		String ruleType = this.getModel().getDataEntityType().getProperties().containsKey("ruletype")
				? (String) this.getModel().getValue("ruletype")
				: (String) this.getView().getFormShowParameter().getCustomParams().get("ruletype");
		if (null != ruleType) {
			formshowParameter.setCustomParam("ruletype", ruleType);
		}
		// The dialog opens only when an org is set; without one, an error asks the user to choose
		// the creating org first.
		if (org != null) {
			formshowParameter.setCustomParam("orgid", org.getString("id"));
			formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formshowParameter);
		}else {
			this.getView().showErrorNotification(ResManager.loadKDString("请先选择“创建组织”。", "RuleTemplateFormPlugin_2", "taxc-tccit", new Object[0]));
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 基础设置
		if (evt.getProperty().getName().startsWith("amountfield")) {
			String key = evt.getProperty().getName();
			String suffix = key.replace("amountfield", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table"+suffix, rowIndex);
			if(tabletype==null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择数据源。", "RuleTemplateFormPlugin_0", "taxc-tccit", new Object[0]));
				evt.setCancel(true);
				return;
			}
			
			QFilter tableFilter = new QFilter("tableid", "=", tabletype.get("id"));
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			//取数字段过滤
			formShowParameter.getListFilterParameter().setFilter(tableFilter);

			String currentPage = this.getModel().getDataEntityType().getName();
			String entityName = formToBillMap.get(currentPage);

			// 余额表只取借方、贷方本位币
			if (RuleTypeEnum.REDUCE.getEntry().equals(entityName) && "tdm_balance_new".equals(tabletype.get("name"))) {
				QFilter fieldFilter = (new QFilter("fieldname", "=", "debitlocalcurrency"))
						.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
				formShowParameter.getListFilterParameter().setFilter(fieldFilter);
			}
			// 收入类规则，征收方式为MS时余额表只取借方、贷方本位币
			if (RuleTypeEnum.INCOME.getEntry().equals(entityName)) {
				DynamicObject taxation = (DynamicObject) this.getModel().getValue("taxation");
				if (null!=taxation && taxation.getString("number").equals("MS") 
						&& "tdm_balance_new".equals(tabletype.get("name"))) {
					QFilter fieldFilter = (new QFilter("fieldname", "=", "debitlocalcurrency"))
							.or(new QFilter("fieldname", "=", "creditlocalcurrency"));
					formShowParameter.getListFilterParameter().setFilter(fieldFilter);
				}
			}
			
			/** 金额字段 过滤个性化设置 begin **/
			String type = (String)this.getView().getFormShowParameter().getCustomParam("type");
			String entryName = tabletype.get("name").toString();
			// 金额字段 构建过滤条件
			DynamicObject item = (DynamicObject) this.getModel().getValue("item");
			logger.info("基础设置 === type:{}, entryName:{}", type, entryName);
			if (item != null) {
				String itemNumber = item.getString("number");
				// When the item number and table name match a RuleAmountFieldEnum, its field list
				// decides the choices. Otherwise, for tccit_invest_dispose, the srajust and
				// zcajust types each get their own fixed field lists. When item is null, none of
				// these filters is applied.
				RuleAmountFieldEnum ruleAmountFieldEnum = RuleAmountFieldEnum.byItemNumberAndEntry(itemNumber,entryName);
				if(ruleAmountFieldEnum != null) {
					QFilter fieldFilter = new QFilter("fieldname", "in", ruleAmountFieldEnum.getAmountFieldList());
					formShowParameter.getListFilterParameter().setFilter(fieldFilter);
				}
				// 特殊处理 投资收益调整(专项调整项目配置)
				else if ("srajust".equals(type) && "tccit_invest_dispose".equals(entryName)) {
					QFilter fieldFilter = new QFilter("fieldname", "in", Lists.newArrayList("czzczmjz","czsyzjjrbnsyje","zcczsr","jsjc","ssje","tsxswclssje","pcsr"));
					formShowParameter.getListFilterParameter().setFilter(fieldFilter);
				}
				// 特殊处理 财务处置调整项(专项调整项目配置)
				else if ("zcajust".equals(type) && "tccit_invest_dispose".equals(entryName)) {
					QFilter fieldFilter = new QFilter("fieldname", "in", Lists.newArrayList("czzczmjz","czsyzjjrbnsyje","czsszbjhxje","zcczsr","pcsr","jsjc","ssje"));
					formShowParameter.getListFilterParameter().setFilter(fieldFilter);
				}
			}
			/** 金额字段 过滤个性化设置 end **/
		}
		// Data-source F7: the list is limited to data sources linked to this rule's code, minus
		// those that excludeDataSouce removes.
		if (evt.getProperty().getName().startsWith("table")) {// 基础设置
			String key = evt.getProperty().getName();
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (org != null) {
				// Lists data sources under the rule's org when one is set.
				formShowParameter.setUseOrgId(org.getLong("id"));
			}
			String type = String.valueOf(this.getModel().getValue("type"));
			String number = this.getModel().getValue("item") != null ? ((DynamicObject) this.getModel().getValue("item")).getString("number") : "";
			String suffix = key.replace("table", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			String projecttype = "";
			if (StringUtil.isNotEmpty(suffix)) {
				List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type, number);
				if (CollectionUtils.isNotEmpty(ruleTypes)) {
					projecttype = ruleTypes.stream().filter(s -> s.getMetadatasuffix().equals(suffix)).findFirst().get().getProjecttype();
				}
			} else {
				projecttype = (String) this.getModel().getValue("projecttype" + suffix, rowIndex);
			}
			String ruleCode = RuleItemUtils.getRuleCode(type, number, projecttype);
			// Looks up the ids in tctb_datasource_pkrules whose basedataid.billno equals the rule
			// code.
			QFilter filter = new QFilter("basedataid.billno", "=", ruleCode);
			DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id",  new QFilter[] { filter });

			List<Long> excludeDataSouce = excludeDataSouce(ruleCode, projecttype, number);
		    // Drops excluded ids before building the "in" filter; if nothing remains, the filter
		    // gets an empty id list.
		    collection.removeIf(s -> excludeDataSouce.contains(s.getLong("id")));
		    
			formShowParameter.getListFilterParameter()
					.setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));

		}
		// 基础设置
		if ("item".equals(evt.getProperty().getName())) {
			// Item F7 for every type except the custom-rule node: only leaf items of template
			// qysdsnb that are valid today are offered.
			String type = (String) this.getModel().getValue("type");
			if (!RuleTypeNodeEnum.HJ_CUSTOM_RULE.getType().equals(type)) {
				ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
				// 只可选末级，并按起止日期过滤
				Date now = new Date();
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", "1"));
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("template", "=", "qysdsnb"));
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("start", "<=", now));
				// An item counts as valid if its end date is today or later, or if it has no end
				// date.
				formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("end", ">=", now).or(new QFilter("end", "is null", null)));
				if ("ssyh".equals(type)) {
					// 加上type='ssyh' 过滤
					formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("type", "=", "ssyh"));
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String eventName = e.getProperty().getName();
		// Changing a grid's data source clears its amount field. It then presets the amount field
		// and filter for certain custom data sources, clears them for all others, and always
		// resets absolute to false.
		if (eventName.startsWith("table")) {// 基础设置
			ChangeData[] changeSet = e.getChangeSet();
			Object newValue = changeSet[0].getNewValue();
			changeSet[0].getOldValue();
			String suffix = eventName.replace("table", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			this.getModel().setValue("amountfield" + suffix, null, rowIndex);

			// A cleared data source gives id 0.
			Long id = Optional.ofNullable((DynamicObject)newValue).map(s->s.getLong("id")).orElseGet(()->0L);
			// This data-source kind gets the amount field whose value is "value" and has no
			// filter.
			if (CustomDataSourceService.isRdesdGxqyyhmx(id)) {
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id,"value"), rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			} else if (CustomDataSourceService.isRdesdyhmx(id)){
				String type = String.valueOf(this.getModel().getValue("type"));
				String number = this.getModel().getValue("item") != null ? ((DynamicObject) this.getModel().getValue("item")).getString("number") : "";
				// For the yhmxb kind, the amount field is preset. A grid whose rule enum has a
				// mapper value gets a default filter on that mapper value and column yhmxb_je;
				// otherwise the filter is cleared.
				DynamicYearRuleEnum yearRuleEnum =getYearRuleEnum(suffix,type,number);
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id,"value"), rowIndex);
				if (yearRuleEnum != null&&(yearRuleEnum.getMapperValue()!=null)){
					//获取设置好的过滤条件json
					String defaultFilterJson = getDefaultFilterJson(yearRuleEnum.getMapperValue(), "yhmxb_je");
					String defaultFilterCondition = getFiltercondition(yearRuleEnum.getMapperValue(), "yhmxb_je");
					this.getModel().setValue(KEY_FILTERCONDITION + suffix, defaultFilterCondition, rowIndex);
					this.getModel().setValue(KEY_CONDITIONJSON + suffix, defaultFilterJson, rowIndex);
				}else {
					this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
					this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
				}
			}else if(CustomDataSourceService.isXswwg(id) || CustomDataSourceService.iszhdXswwg(id)) {
				String number = this.getModel().getValue("item") != null ? ((DynamicObject) this.getModel().getValue("item")).getString("number") : "";
				// The amount field is taken from the default field mapping for the item number,
				// keyed by the changed property name, e.g. "table2".
				this.getModel().setValue("amountfield" + suffix, CustomDataSourceService.getAmountFieldOfValueWithId(id,
						(String) CustomDataSourceService.getDatasourceOfDefaultFieldMapping(number).get(eventName)), rowIndex);
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			}
			else {
				this.getModel().setValue(KEY_FILTERCONDITION + suffix, null, rowIndex);
				this.getModel().setValue(KEY_CONDITIONJSON + suffix, null, rowIndex);
			}
			this.getModel().setValue("absolute" + suffix, Boolean.FALSE,rowIndex);
		} else if (eventName.startsWith("amountfield")) {
			String suffix = eventName.replace("amountfield", "");
			DynamicObject changeAmount = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			// A cleared amount field needs no further work.
			if(changeAmount == null) {
				return;
			}
			String amountValue = changeAmount.getString("fieldname");
			String table = changeAmount.getString("fieldsubname");
			// absolute is true only for opening or closing local-currency balances. For example,
			// gl_balance with endlocal gives true, and gl_balance with any other field gives
			// false. The table is read from the amount field's fieldsubname.
			BiPredicate<String,String> tdmBalance = predicate("tdm_balance_new", Lists.newArrayList("closinglocalcurrency","openinglocalcurrency"));
			BiPredicate<String,String> glBalance = predicate("gl_balance", Lists.newArrayList("beginlocal","endlocal"));
			//是否绝对数判断
			if(tdmBalance.test(table,amountValue) || glBalance.test(table,amountValue)) {
				this.getModel().setValue("absolute" + suffix, Boolean.TRUE,rowIndex);
			} else {
				this.getModel().setValue("absolute" + suffix, Boolean.FALSE,rowIndex);
			}
			
			DynamicObject tabletype = (DynamicObject) this.getModel().getValue("table" + suffix, rowIndex);
			DynamicObject amountfield = (DynamicObject) this.getModel().getValue("amountfield" + suffix, rowIndex);
			// Fills default advanced config and json for the row from the data source and amount
			// field now set.
			RuleTemplateService.setAdvanceConfDefaultValue(this.getModel(), rowIndex,tabletype,amountfield, "advancedconf" + suffix, "advancedconfjson" + suffix);
		} else if ("item".equals(eventName)) {
			// 按项目重建数据类型下拉项
			buildComboItems();
			ChangeData changeData = e.getChangeSet()[0];
			DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
			// Leaving item "8010501" resets datatype on every row of all ten grids to ZJQS, the
			// only option buildComboItems offers for other items.
			if(oldValue !=null && oldValue.getString("number").equals("8010501")) {
				String[] suffixs = billEntitySuffix.get("tccit_year_rule");
				for (String suffix : suffixs) {
					int rowCount=this.getModel().getEntryRowCount("entryentity" + suffix);
					for(int i=0;i<rowCount;i++) {
						this.getModel().setValue("datatype" + suffix, DataType.ZJQS.getCode(),i);
					}
				}
			}
		} else if (eventName.startsWith("datatype")) {
			// 清空税率
			String suffix = eventName.replace("datatype", "");
			int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity" + suffix);
			BigDecimal vatrate = BigDecimal.ZERO;
			String datatype = (String) e.getChangeSet()[0].getNewValue();
			// Any data type other than jsflqs or cysldsqs resets the row's VAT rate to zero; those
			// two keep the rate already entered.
			if (!"jsflqs".equals(datatype) && !"cysldsqs".equals(datatype)) {
				this.getModel().setValue("vatrate" + suffix, vatrate, rowIndex);
			}
		}
	}

	/**
	 * Returns the rule enum whose metadata suffix matches the grid suffix; for the base grid "" or
	 * when no rule types exist, it returns null.
	 */
	private DynamicYearRuleEnum getYearRuleEnum(String suffix,String type,String number) {
		if (StringUtil.isNotEmpty(suffix)) {
			List<DynamicYearRuleEnum> ruleTypes = DynamicRuleTypeConstantUtils.getRuleTypes(type, number);
			if (CollectionUtils.isNotEmpty(ruleTypes)) {
				return ruleTypes.stream().filter(s -> s.getMetadatasuffix().equals(suffix)).findFirst().get();
			}
		}
		return null;
	}

	/**
	 * Builds a two-row FilterCondition: row.number equals rowNumber and column.number equals
	 * columnNumber. It serializes it to JSON through a DynamicFormModel binder, giving the same
	 * kind of value that the filter dialog stores in conditionjson.
	 */
	private String getDefaultFilterJson(String rowNumber,String columnNumber){
		FilterCondition filterCondition = new FilterCondition();
		List<SimpleFilterRow> filteList = new ArrayList<>(2);
		FilterValue rowFilterValue = new FilterValue();
		rowFilterValue.setValue(rowNumber);
		FilterValue colFilterValue = new FilterValue();
		colFilterValue.setValue(columnNumber);
		filteList.add(new SimpleFilterRow("", "67", "row.number", "", "0", Collections.singletonList(rowFilterValue)));
		filteList.add(new SimpleFilterRow("", "67", "column.number", "", "0", Collections.singletonList(colFilterValue)));
		filterCondition.setFilterRow(filteList);
		String modelType = "DynamicFormModel";
		DomainModelBinder binder =new DomainModelBinder(DomainModelType.getDomainModelType(modelType, false));
		DcJsonSerializer ser = new DcJsonSerializer(binder);
		binder.setWriteInheritFlag(true);
		Map<String, Object> filterConditionMap = ser.serializeToMap(filterCondition, null);
		String filterJson = SerializationUtils.toJsonString(filterConditionMap);
		return filterJson;
	}

	/**
	 * Readable text for the same filter, "row dimension code equals rowNumber and column dimension
	 * code equals columnNumber", loaded from the localized resource.
	 */
	public String getFiltercondition(String rowNumber,String columnNumber) {
		return String.format(ResManager.loadKDString("行维.编码 等于 %1$s 并且 列维.编码 等于 %2$s","RuleTemplateFormPlugin_1","taxc-tccit", new Object[0]),rowNumber,columnNumber);
	}


	@Override
	public void afterBindData(EventObject e) {
		// Rebuilds the data-type combos after binding, so loaded or copied rules show options that
		// match their item.
		buildComboItems();
        BillView billShowParameter = (BillView)e.getSource();
        Map<String, Object> customParams = billShowParameter.getFormShowParameter().getCustomParams();
        String type = (String) customParams.get("type");
        String itemType = this.getItemType(type);
        // For the custom-rule node, adds the item type's entity type to the itemtype property's
        // item types, so itemtype can hold that base data.
        if (RuleTypeNodeEnum.HJ_CUSTOM_RULE.getType().equals(type) && StringUtil.isNotBlank(itemType)) {
            MainEntityType dataEntityType = this.getModel().getDataEntityType();
            ItemClassTypeProp itemtype = (ItemClassTypeProp)dataEntityType.getProperties().get("itemtype");
            Map<String, DynamicObjectType> itemTypes = itemtype.getItemTypes();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(itemType);
            itemTypes.put(itemType, dynamicObject.getDynamicObjectType());
        }
	}

	/**
	 * Item "8010501" offers ZJQS, JSFLQS and CYSLDSQS in every grid's datatype combo; any other
	 * item, or no item, offers only ZJQS.
	 */
	private void buildComboItems() {
		DynamicObject item = (DynamicObject) this.getModel().getValue("item");
		String[] suffixs = billEntitySuffix.get("tccit_year_rule");
		for (String suffix : suffixs) {
			ComboEdit datatype = (ComboEdit) this.getControl( "datatype" + suffix);
			if (item != null && "8010501".equals(item.getString("number"))) {
				datatype.setComboItems(DataType.buildDataType(Arrays.asList(DataType.ZJQS, DataType.JSFLQS, DataType.CYSLDSQS)));
			} else {
				datatype.setComboItems(DataType.buildDataType(Collections.singletonList(DataType.ZJQS)));
			}
		}
	}
	
	/**
	 * Returns a test that is true when the table name equals table and the field name is in
	 * columns.
	 */
	private static BiPredicate<String,String> predicate(String table,List<String> columns){
		BiPredicate<String,String> predicate = (tableName,fieldName) -> {return table.equals(tableName) && columns.contains(fieldName);};
		return predicate;
	}
	
    /** 特殊规则过滤数据源，返回需排除的数据源id
     * @param number 规则编码
     * @param tempDynamicId 项目类型
     * @param itemNumber 项目编码
     * @return
     */
    private  List<Long> excludeDataSouce(String number, String tempDynamicId, String itemNumber) {
        // Returns the data-source ids to hide for special rule codes, found by entityname or
        // subname. For example, rule code RULE-CIT-HJ-KCTZ-JZZC hides the tccit_gyxjz_acc sources.
        // A code that is not special returns an empty list, so nothing is removed.
        if("RULE-CIT-HJ-SRTZ-TZZCCZSY".equals(number) && (CJQRCZ.equals(tempDynamicId) || SWQRCZ.equals(tempDynamicId))){
            return CustomDataSourceService.query(new QFilter[] { new QFilter("entityname", "=", "tccit_new_invest_asset") });
        }
        if ("RULE-CIT-HJ-KCTZ-JZZC".equals(number)) {
            return CustomDataSourceService.query(new QFilter[] { new QFilter("entityname", "=", "tccit_gyxjz_acc") });
        }
        // For items 8010501 and 8010502, the three listed project types hide sources with subname
        // entryentity1, and every other project type hides those with subname entryentity.
        if ("RULE-CIT-HJ-TSSX-FDCTDYWNSTZ".equals(number) && ("8010501".equals(itemNumber) || "8010502".equals(itemNumber))) {
            boolean isxswwg = Lists.newArrayList(DynamicYearRuleEnum.XSWSGCPSR.getProjecttype(), DynamicYearRuleEnum.XSWWGCPYJMLE.getProjecttype(), DynamicYearRuleEnum.SJFSDYYSJJFJTDZZS.getProjecttype()).contains(tempDynamicId);
            QFilter filter = isxswwg ? new QFilter("subname", "=", "entryentity1") : new QFilter("subname", "=", "entryentity");
            return CustomDataSourceService.query(new QFilter[] { filter });
        }
        // The SRCB rule hides tdm_finance_hblrb sources unless the item is PROFIT_ITEM_CODE "110".
        if ("RULE-CIT-HJ-SRCB".equals(number) && !PROFIT_ITEM_CODE.equals(itemNumber)) {
            return CustomDataSourceService.query(new QFilter[] { new QFilter("subname", "=", "tdm_finance_hblrb") });
        }
        if("RULE-CIT-HJ-KCTZ-YJSXF".equals(number) && "3010601".equals(itemNumber)){
            return CustomDataSourceService.query(new QFilter[] { new QFilter("entityname", "=", "tccit_commissions_fees") });
        }
        return Lists.newArrayList();
    }

}
