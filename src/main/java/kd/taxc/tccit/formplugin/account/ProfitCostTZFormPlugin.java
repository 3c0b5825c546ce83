/*
 * Configures the inherited ProfitIncomeCostCommFormPlugin behaviour for profit cost items: the
 * ordered item codes, the summary and detail entity names, the formulas of the summary rows and
 * the policy gate. Recalculation, grid loading, link handling and period clearing run in inherited
 * calc, getCalSumResult, initData, hyperLinkClick and clearCurrentPeriod, which this class calls
 * with its own codes and entity names. Its overrides give outside callers the same calculation,
 * deletion, link parameters and draft properties.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.org.OrgWithFinanceService;
import kd.taxc.tccit.common.dto.DraftProperties;

public class ProfitCostTZFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer{


    public static final String SUMMARY_ENTRY_NAME = "tccit_profit_cost_summary";

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_profit_cost_detail";

    /**
     * Order is significant: getDraftProperties numbers items by position, and the list mixes the
     * summary codes 001, 001_01, 001_02 and 002 (the keys of CALC_RELATION) with the detail codes
     * their formulas add.
     */
    public static final List<String> itemTypes = Lists.newArrayList(
        "001",
            "001_01","1020101", "1020102", "1020103", "1020104", "1020105", "1020106",
            "001_02","1020107", "1020108", "1020109", "1020110", "1020111", "1020112",
        "002",
            "1020201", "1020202", "1020203", "1020204", "1020205", "1020206", "1020207", "1020208", "1020209", "1020210"
    );

    // 汇总行的计算公式
    private static final Map<String, String> CALC_RELATION = new HashMap<String, String>(){

        private static final long serialVersionUID = 1L;

        {
            // Each formula adds the {Q[code]} values of other items; 001 adds the two subtotal
            // rows, so 001_01 = 300 and 001_02 = 200 give 500.
            this.put("001", "{Q[001_01]}+{Q[001_02]}");
            this.put("001_01", "{Q[1020101]}+{Q[1020103]}+{Q[1020104]}+{Q[1020105]}+{Q[1020106]}");
            this.put("001_02", "{Q[1020107]}+{Q[1020109]}+{Q[1020110]}+{Q[1020111]}+{Q[1020112]}");
            this.put("002", "{Q[1020201]}+{Q[1020202]}+{Q[1020203]}+{Q[1020204]}+{Q[1020205]}+{Q[1020206]}+{Q[1020207]}+{Q[1020208]}+{Q[1020209]}+{Q[1020210]}");
        }
    };


    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // canReCalc decides whether to recompute before the grid is loaded; initData runs either
        // way.
        if (canReCalc(customParams)) {
            calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both keys are set in the form's custom parameters before delegating to the parent
        // handler.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams){
        // Only the four summary codes have a formula; any other code returns null.
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        // The summary row codes are exactly the formula map's keys.
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // With no policy the data is always calculated; otherwise OrgWithFinanceService.isYbqy
        // decides.
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isYbqy(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // Constant regardless of the params.
        return "general-cost";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // 清除所有
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the amount column is linkable.
        return Sets.newHashSet("amount");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Unlike PeriodTZFormPlugin.createParams, the row's itemtype is sent as itemnumber and no
        // ruleid is set.
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Uses the same codes and entity names as calcSummery.
        return getCalSumResult(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : itemTypes) {
            // The sequence is indexOf + 1, so "001" gets "1", "001_01" gets "2" and "1020101" gets
            // "3"; the codes are unique, so each keeps its own position, and the code fills both
            // remaining arguments.
            list.add(new DraftProperties(String.valueOf(itemTypes.indexOf(itemType) + 1), itemType, itemType));
        }
        return list;
    }
}
