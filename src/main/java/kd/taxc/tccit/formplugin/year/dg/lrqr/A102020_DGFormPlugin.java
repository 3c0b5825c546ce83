/*
 * Fills and recalculates a summary entry of rows typed "finance-cost" from a rule-detail entry, as
 * a plugin built on ProfitIncomeCostCommFormPlugin. The ordered itemTypes list names every summary
 * row. CALC_RELATION holds formulas for the subtotal rows and is exposed to the base class through
 * getCalExpression and getTitles. New data is recalculated when canReCalc allows, and initData
 * then loads the summary rows. Hyperlinks and createParams write the detail entry name and entry
 * type into the form's custom parameters before delegating, and deleteData clears one org's
 * period.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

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
import kd.taxc.tccit.formplugin.account.ProfitIncomeCostCommFormPlugin;

public class A102020_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {


    /**
     * 汇总数据分录标识
     */
    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a102020_sum";
    /**
     * 规则明细分录标识
     */
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a102020_det";

    /**
     * 事项编码
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_01_01", "1040101", "1040102", "1040103", "1040104", "1040105", "1040106", "1040107", "001_01_02",
            "1040108", "1040109", "1040110", "001_02", "1040111", "1040112", "1040113", "1040114", "1040115", "1040116", "1040117",
            "1040118", "1040119", "001_03", "001_03_01", "1040120", "1040121", "1040122", "1040123",
            "1040124", "1040125", "002", "1040201", "1040202", "1040203", "1040204",
            "1040205", "1040206");

    /**
     * 计算关系式
     */
    private static final Map<String, String> CALC_RELATION = new HashMap<String, String>() {
        {
            // Each {Q[code]} refers to another row's value by item code, so subtotals nest: 001
            // adds 001_01, 001_02 and 001_03, 001_01 in turn adds 001_01_01 and 001_01_02, and
            // 1040124 and 1040125 feed 001 directly.
            put("001", "{Q[001_01]}+{Q[001_02]}+{Q[001_03]}+{Q[1040124]}+{Q[1040125]}");
            put("001_01", "{Q[001_01_01]}+{Q[001_01_02]}");
            put("001_01_01", "{Q[1040101]}+{Q[1040102]}+{Q[1040103]}+{Q[1040104]}+{Q[1040105]}+{Q[1040106]}+{Q[1040107]}");
            put("001_01_02", "{Q[1040108]}+{Q[1040109]}+{Q[1040110]}");
            // Unlike the other subtotals, 001_02 subtracts 1040113, 1040115 and 1040118 while
            // adding the other six codes.
            put("001_02", "{Q[1040111]}+{Q[1040112]}-{Q[1040113]}+{Q[1040114]}-{Q[1040115]}+{Q[1040116]}+{Q[1040117]}-{Q[1040118]}+{Q[1040119]}");
            put("001_03","{Q[001_03_01]}+{Q[1040123]}");
            put("001_03_01","{Q[1040120]}+{Q[1040121]}+{Q[1040122]}");
            put("002","{Q[1040201]}+{Q[1040202]}+{Q[1040203]}+{Q[1040204]}+{Q[1040205]}+{Q[1040206]}");
        }
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation happens only when canReCalc accepts the parameters, runs inside
        // calcForTXHandle, and comes before initData, so the summary rows are initialised after
        // any new results.
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both values are written into the custom parameter map before super is called, so the
        // base handler is invoked with them already in place.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        // Returns null for leaf codes such as 1040101, which have no formula; only the eight keys
        // in CALC_RELATION are computed rows.
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        // The key set is a view backed by the static map, so changes a caller makes to it would
        // alter CALC_RELATION itself.
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // With no policy in the parameters the check passes; otherwise the result is whatever
        // OrgWithFinanceService.isFinance reports for that policy.
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isFinance(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        return "finance-cost";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Runs the same transaction-wrapped calculation as new-data creation, but without the
        // canReCalc check.
        calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
    }


    @Override
    public void deleteData(EngineModel model) {
        // Long.parseLong throws NumberFormatException if the model's org id is null or not
        // numeric, before anything is cleared.
        Long orgid = Long.parseLong(model.getOrgId());
        java.util.Date skssqq = DateUtils.stringToDate(model.getStartDate());
        java.util.Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Only the summary entry is cleared, for this org and the period between the two parsed
        // dates, restricted to the codes in itemTypes; the first argument is passed as null.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // The same single amount column is returned whatever entryName is given.
        return Sets.newHashSet("amount");
    }

    /**
     * 构造自定义参数
     *
     * @param row    当前行
     * @param column 当前列
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");

        // Besides the detail entry name and type, the clicked column and the row's itemtype code
        // are recorded, so the returned map identifies the chosen cell.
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
            // The first argument is the 1-based position of the code found with indexOf; for
            // example 001_01_01 sits at index 2 and gets "3". Because the codes are distinct, no
            // two rows share a position.
            list.add(new DraftProperties(String.valueOf(itemTypes.indexOf(itemType) + 1), itemType, itemType));
        }
        return list;
    }
}
