/*
 * Fills a read-only overview of configured prepayment declaration rules and opens any of them for
 * editing. afterCreateNewData reads the "items" JSON array from the custom parameters and sorts
 * each rule id into one of five sets by its itemtype. initEntryEntity then turns each set into
 * rows of one entry grid, hiding the tab whose set is empty, and the org columns are hidden unless
 * declaretype is 210, 220 or 230. A hyperlink click on any of the five grids checks the user's
 * query permission for the orgid custom parameter before opening the clicked rule's form in a new
 * main tab.
 */
package kd.taxc.tccit.formplugin.seasonal.tabselect;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 *
 * 预缴申报项规则配置
 */
public class ConfiguredTaxReductionPlugin extends AbstractFormPlugin implements TabSelectListener, HyperLinkClickListener {
	private static final String TABAP = "tabap";


	@Override
	public void registerListener(EventObject e) {
		// Hyperlink listeners go on all five grids, so a click on a rule cell in any tab reaches
		// hyperLinkClick.
		super.registerListener(e);
		Tab tab = getView().getControl(TABAP);
		tab.addTabSelectListener(this);

		EntryGrid profitsGrid = getControl("entryentity");
		profitsGrid.addHyperClickListener(this);

		EntryGrid incomeGrid = getControl("entryentity1");
		incomeGrid.addHyperClickListener(this);

		EntryGrid depreciateGrid = getControl("entryentity2");
		depreciateGrid.addHyperClickListener(this);

		EntryGrid otherGrid = getControl("entryentity3");
		otherGrid.addHyperClickListener(this);

		EntryGrid fbsxGrid = getControl("entryentity4");
		fbsxGrid.addHyperClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		// A missing "items" parameter leaves all five sets empty, so every rule tab is hidden.
		JSONArray items = (JSONArray) params.get("items");
		// Sets drop duplicate rule ids, so a rule listed twice gets one row; rows follow HashSet
		// iteration order, not the order of items.
		Set<Long> profitsList = new HashSet<>();
		Set<Long> incomeList = new HashSet<>();
		Set<Long> depreciateList = new HashSet<>();
		Set<Long> yjotherList = new HashSet<>();
		Set<Long> fbsxList = new HashSet<>();
		if(items != null) {
			for (int i = 0; i < items.size(); i++) {
				JSONObject item = items.getJSONObject(i);
				String type = item.getString("itemtype");
				Long ruleid = item.getLong("ruleid");
				// Items whose itemtype matches none of the five rule type names are ignored.
				if (RuleTypeEnum.PROFITS.getName().equals(type)) {
					profitsList.add(ruleid);
				} else if (RuleTypeEnum.INCOME.getName().equals(type)) {
					incomeList.add(ruleid);
				} else if (RuleTypeEnum.DEPRECIATE.getName().equals(type)) {
					depreciateList.add(ruleid);
				} else if (RuleTypeEnum.YJ_OTHER.getName().equals(type)) {
					yjotherList.add(ruleid);
				} else if (RuleTypeEnum.FBSX.getName().equals(type)) {
					fbsxList.add(ruleid);
				}
			}
		}
		//季度利润表的明细及其他行业 预缴申报项规则集合
		initEntryEntity(profitsList, "tabaccprofitassetliab", "entryentity", RuleTypeEnum.PROFITS.getName());
		//季度所得税优惠税额计算表 预缴申报项规则集合
		initEntryEntity(incomeList, "tabpreferentialitem", "entryentity1", RuleTypeEnum.INCOME.getName());
		//固定资产加速折旧(扣除)优惠明细表 预缴申报项规则集合
		initEntryEntity(depreciateList, "tabassetdepreciationitem", "entryentity2", RuleTypeEnum.DEPRECIATE.getName());
		//其他项目 预缴申报项规则集合
		initEntryEntity(yjotherList, "tabotheritem", "entryentity3", RuleTypeEnum.YJ_OTHER.getName());
		//季度附报事项 预缴申报项规则集合
		initEntryEntity(fbsxList, "fbsxitem", "entryentity4", RuleTypeEnum.FBSX.getName());

		setVisible(params);
	}

	/**
	 * 组织列仅在申报类型为 210、220、230 时显示
	 */
	private void setVisible(Map<String, Object> params) {
		Object declaretype = params.get("declaretype");
		List<String> types = Arrays.asList("210","220","230");
		// String.valueOf lets declaretype arrive as a number or a string; a missing value becomes
		// "null" and so hides the columns.
		if(!types.contains(String.valueOf(declaretype))) {
			getView().setVisible(false, "org","org1","org2","org3","org4");
		}
	}

	/**
	 * Hides the tab for an empty set; otherwise adds one row per rule id and writes the id into
	 * the field named by rule, the same field name hyperLinkClick later reads. For the
	 * preferential tab only, the ids are first loaded as tccit_preferential_item records, so each
	 * row also gets the projtype of its record's itemchoicename in the "type" field.
	 */
	private void initEntryEntity(Set<Long> dataList, String tab, String entryentity, String rule) {
		if (dataList.isEmpty()) {
			getView().setVisible(Boolean.FALSE, new String[]{tab});
		} else {
			Map<Long, String> idTypeMap = new HashMap<>();
			if ("tabpreferentialitem".equals(tab)) {
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("tccit_preferential_item");
				DynamicObject[] ruleObj = BusinessDataServiceHelper.load(dataList.toArray(), mainEntityType);
				idTypeMap = Arrays.stream(ruleObj)
						.collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObject("itemchoicename").getString("projtype")));;
			}
			for (Long id : dataList) {
				int row = getModel().createNewEntryRow(entryentity);
				getModel().setValue(rule, id, row);
				if ("tabpreferentialitem".equals(tab)) {
					// An id with no loaded record gets an empty type instead of failing.
					String type = idTypeMap.getOrDefault(id, "");
					getModel().setValue("type", type, row);
				}
			}
		}
	}

	/**
	 * Nothing happens on tab switch, because every grid is filled once in afterCreateNewData.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		int index = evt.getRowIndex();//当前行的索引
		String fieldName = evt.getFieldName();//明细行上字段
		// The clicked field is the rule field written by initEntryEntity, so its value is the rule
		// record and its name doubles as the RuleTypeEnum name.
		DynamicObject ruleObj = (DynamicObject)getModel().getValue(fieldName, index);
		long id = ruleObj.getLong("id");
		// orgid must be a numeric string; it is the org the permission check requires.
		long orgId = Long.parseLong((String)getView().getFormShowParameter().getCustomParam("orgid"));
		HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs("tccit", "tccit_yj_rule_group", "47150e89000000ac");
		// Access needs permission on all orgs or on this org in particular; otherwise an error is
		// shown and nothing opens.
		if (!(allPermOrgs.hasAllOrgPerm() || allPermOrgs.getHasPermOrgs().contains(orgId))) {
			this.getView().showErrorNotification((String)ResManager.loadKDString("无“预缴申报项规则配置”的查询权限，请联系管理员。", "ConfiguredTaxReductionPlugin_1", "taxc-tccit", new Object[0]));
			return;
		}
		BaseShowParameter baseShowParameter = new BaseShowParameter();
		// requireNonNull makes an unknown field name fail here rather than open a form with no
		// form id.
		baseShowParameter.setFormId(Objects.requireNonNull(RuleTypeEnum.getEntryByName(fieldName)));
		baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The rule opens in edit status on the clicked row's primary key.
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setPkId(id);
		getView().showForm(baseShowParameter);
	}
}
