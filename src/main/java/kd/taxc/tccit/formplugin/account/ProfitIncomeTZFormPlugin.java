/*
 * Supplies the income summary form: 26 item types stored in tccit_profit_income_sum and worked out
 * from tccit_profit_income_det under the entry type "general-income". Four title rows (001,
 * 001_01, 001_02, 002) are sums of listed child rows, while the other rows are leaves read from
 * rule detail. When the form is created, it can recalculate and save through the parent's calc,
 * and it always reloads the grid afterwards. The Observer and engine hooks let other code
 * recalculate, delete the period's data, or build drill-down parameters and draft mappings.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgWithFinanceService;
import kd.taxc.tccit.common.dto.DraftProperties;

public class ProfitIncomeTZFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {

	public static final String SUMMARY_ENTRY_NAME = "tccit_profit_income_sum";
	public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profit_income_det";
	/**
	 * Display and numbering order: position i holds item number i + 1. The parent's initData and
	 * getCalSumResult and the draft mapping below all rely on this order.
	 */
	public static final List<String> itemTypes = Lists.newArrayList("001", "001_01", "1010101", "1010102", "1010103",
			"1010104", "1010105", "1010106", "001_02", "1010107", "1010108", "1010109", "1010110", "1010111",
			"1010112", "002", "1010201", "1010202", "1010203", "1010204", "1010205", "1010206", "1010207",
			"1010208", "1010209", "1010210");

	/**
	 * Formulas for the title rows only. Any row type with no entry here is treated as a leaf and
	 * read from rule detail. 001_01 sums 1010101 and 1010103 to 1010106, and 001_02 sums 1010107
	 * and 1010109 to 1010112.
	 */
	private static final Map<String, String> CALC_RELATION = new HashMap<String, java.lang.String>() {

		private static final long serialVersionUID = 1L;

		{
			put("001", "{Q[001_01]}+{Q[001_02]}");
			put("001_01", "{Q[1010101]}+{Q[1010103]}+{Q[1010104]}+{Q[1010105]}+{Q[1010106]}");
			put("001_02", "{Q[1010107]}+{Q[1010109]}+{Q[1010110]}+{Q[1010111]}+{Q[1010112]}");
			put("002",
					"{Q[1010201]}+{Q[1010202]}+{Q[1010203]}+{Q[1010204]}+{Q[1010205]}+{Q[1010206]}+{Q[1010207]}+{Q[1010208]}+{Q[1010209]}+{Q[1010210]}");
		}
	};

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Recalculation is optional; initData runs either way, so the grid shows whatever is
		// stored for the period.
		if (canReCalc(customParams)) {
			calcForTXHandle(
					() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
		}

		initData(SUMMARY_ENTRY_NAME, itemTypes);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Sets the detail entity and entry type in the shared parameters before the parent adds
		// the item number and column and opens the dialog.
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		customParams.put("entrytype", getEntrytype(customParams));
		super.hyperLinkClick(evt);
	}

	@Override
	public String getCalExpression(String rowType, Map<String, Object> customParams) {
		return CALC_RELATION.get(rowType);
	}

	@Override
	public Set<String> getTitles() {
		return CALC_RELATION.keySet();
	}

	@Override
	public boolean checkCalData(Map<String, Object> customParams) {
		// Without a policy in the parameters, calculation is always allowed; otherwise it depends
		// on OrgWithFinanceService.isYbqy.
		DynamicObject policy = (DynamicObject) customParams.get("policy");
		if (policy == null) {
			return true;
		} else {
			return OrgWithFinanceService.isYbqy(policy);
		}
	}

	@Override
	public String getEntrytype(Map<String, Object> customParams) {
		return "general-income";
	}

	@Override
	public void calcSummery(Map<String, Object> customParams) {
		calcForTXHandle(
				() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
	}

	@Override
	public void deleteData(EngineModel model) {
		Long orgid = Long.parseLong(model.getOrgId());
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		// Removes only the rows for this form's item types in the engine model's org and period.
		clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
	}

	@Override
	public Set<String> linkAmountCellNames(String entryName) {
		return Sets.newHashSet(AMOUNT);
	}

	@Override
	public Map<String, Object> createParams(DynamicObject row, String column) {
		// Fills the form's own parameter map, the same as hyperLinkClick, with the item type of
		// the given row as the item number.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String itemtype = row.getString(ITEM_TYPE);
		customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
		customParams.put("entrytype", getEntrytype(customParams));
		customParams.put("columnType", column);
		customParams.put("itemnumber", itemtype);
		return customParams;
	}

	@Override
	public List<DraftProperties> getDraftProperties() {
		List<DraftProperties> list = new ArrayList<>(16);
		for (String itemType : itemTypes) {
			// Gives the item number and draft key as the one-based position, e.g. "1010101"
			// becomes "3".
			String itemno = String.valueOf(itemTypes.indexOf(itemType) + 1);
			list.add(new DraftProperties(itemno, itemType, itemno));
		}
		return list;
	}
}
