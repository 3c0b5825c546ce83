/*
 * Fills and recalculates a summary entry of rows typed "gov-non" from a rule-detail entry, as a
 * plugin built on ProfitIncomeCostCommFormPlugin. The ordered itemTypes list gives every summary
 * row, and CALC_RELATION supplies formulas for the five subtotal rows through getCalExpression and
 * getTitles. New data is recalculated when canReCalc allows and is then loaded by initData.
 * Hyperlinks pass the detail entry name and type to the base class through the custom parameters,
 * and deleteData clears one org's period.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;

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

public class A103000_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {


    /**
     * 汇总数据分录标识
     */
    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a103000_sum";
    /**
     * 规则明细分录标识
     */
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a103000_det";

    /**
     * 事项编码
     */
    private final List<String> itemTypes = Lists.newArrayList("001",
            "1050101", "1050102", "1050103", "1050104", "1050105",
            "001_01",
            "1050106", "1050107",
            "002",
            "1050301", "1050302", "1050303", "1050304", "1050305", "1050306", "1050307",
            "003",
            "1050201", "1050202", "1050203",
            "1050204", "1050205",
            "004",
            "1050401", "1050402", "1050403", "1050404");

    /**
     * 计算关系式
     */
    private final Map<String, String> CALC_RELATION = new HashMap<String, String>() {
        {
            // 001 adds the nested subtotal 001_01 (1050106 plus 1050107) to five leaf codes, while
            // the subtotals 002, 003 and 004 sum only leaf codes.
            put("001",
                    "{Q[001_01]}"
                            + "+{Q[1050101]}+{Q[1050102]}+{Q[1050103]}"
                            + "+{Q[1050104]}+{Q[1050105]}");
            put("001_01", "{Q[1050106]}+{Q[1050107]}");
            put("002", "{Q[1050301]}+{Q[1050302]}+{Q[1050303]}"
                    + "+{Q[1050304]}+{Q[1050305]}+{Q[1050306]}+{Q[1050307]}");
            put("003", "{Q[1050201]}+{Q[1050202]}+{Q[1050203]}"
                    + "+{Q[1050204]}+{Q[1050205]}");
            put("004", "{Q[1050401]}+{Q[1050402]}+{Q[1050403]}+{Q[1050404]}");
        }
    };

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            // The calculation runs only when canReCalc allows it, is wrapped by calcForTXHandle,
            // and always comes before initData loads the summary rows.
            calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both values are written into the custom parameters before super handles the click.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        // Leaf codes such as 1050101 give null, as only the five CALC_RELATION keys have formulas.
        return CALC_RELATION.get(rowType);
    }

    @Override
    public Set<String> getTitles() {
        return CALC_RELATION.keySet();
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        DynamicObject policy = (DynamicObject) customParams.get("policy");
        // A missing policy passes the check; any other policy is judged by
        // OrgWithFinanceService.isSydw.
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isSydw(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // A fixed entry type whatever the parameters hold; hyperLinkClick stores it under
        // entrytype.
        return "gov-non";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        // Same calculation as on new data, but with no canReCalc check first.
        calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
    }

    @Override
    public void deleteData(EngineModel model) {
        // A non-numeric or null org id makes Long.parseLong throw before any data is cleared.
        Long orgid = Long.parseLong(model.getOrgId());
        java.util.Date skssqq = DateUtils.stringToDate(model.getStartDate());
        java.util.Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears only the summary entry, for this org, the period between the parsed start and end
        // dates, and the codes in itemTypes.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : itemTypes) {
            // Positions come from indexOf plus one and the codes are distinct, so 001_01, at index
            // 6, gets "7" and 002, at index 9, gets "10".
            list.add(new DraftProperties(String.valueOf(itemTypes.indexOf(itemType) + 1), itemType, itemType));
        }
        return list;
    }
}
