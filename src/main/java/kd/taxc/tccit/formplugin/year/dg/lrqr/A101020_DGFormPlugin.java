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

public class A101020_DGFormPlugin extends ProfitIncomeCostCommFormPlugin  implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a101020_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a101020_det";
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "001_01_01", "1030101", "1030102", "1030103", "1030104", "1030105", "1030106", "001_01_02", "1030107", "1030108", "1030109", "1030110", "1030111", "1030112", "1030113", "001_02", "001_02_1", "1030114", "1030115", "1030116", "1030117", "1030118", "1030119", "1030120", "001_03", "1030121", "1030122", "1030123", "1030124", "1030125", "1030126", "1030127", "002", "1030201", "1030202", "1030203", "1030204", "1030205", "1030206", "1030207");
    /**
     * Totals are nested: 001 adds the subtotals 001_01 to 001_03 and rows 1030125–1030127, and
     * 001_01 is itself built from 001_01_01 and 001_01_02. Row 001_03 subtracts 1030123 and
     * 1030124 from 1030121.
     */
    private final Map<String, String> CALC_RELATION = new HashMap<String, String>() {{
        put("001", "{Q[001_01]}+{Q[001_02]}+{Q[001_03]}+{Q[1030125]}+{Q[1030126]}+{Q[1030127]}");
        put("001_01", "{Q[001_01_01]}+{Q[001_01_02]}");
        put("001_01_01", "{Q[1030101]}+{Q[1030102]}+{Q[1030103]}+{Q[1030104]}+{Q[1030105]}+{Q[1030106]}");
        put("001_01_02", "{Q[1030107]}+{Q[1030108]}+{Q[1030109]}+{Q[1030110]}+{Q[1030111]}+{Q[1030112]}+{Q[1030113]}");
        put("001_02", "{Q[001_02_1]}+{Q[1030120]}");
        put("001_02_1", "{Q[1030114]}+{Q[1030115]}+{Q[1030116]}+{Q[1030117]}+{Q[1030118]}+{Q[1030119]}");
        put("001_03", "{Q[1030121]}-{Q[1030123]}-{Q[1030124]}");
        put("002", "{Q[1030201]}+{Q[1030202]}+{Q[1030203]}+{Q[1030204]}+{Q[1030205]}+{Q[1030206]}+{Q[1030207]}");
    }};

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
        }
        // initData runs whether or not a recalculation happened.
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt){
        // The detail entry name and entry type are added to the form parameters so the base
        // drill-down opens the finance-income detail.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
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
        // The formula rows are exactly the ones reported as titles.
        return CALC_RELATION.keySet();
    }

    /**
     * Calculates when no policy is given, otherwise only for finance organisations.
     * @param customParams
     * @return
     */
    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        // With no policy in the parameters, calculation is allowed. Otherwise it runs only when
        // OrgWithFinanceService reports the policy as a finance one.
        DynamicObject policy = (DynamicObject)customParams.get("policy");
        if (policy == null) {
            return true;
        }
        return OrgWithFinanceService.isFinance(policy);
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        return "finance-income";
    }

    @Override
    public void calcSummery(Map<String, Object> customParams){
        calcForTXHandle(() -> calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME));
    }

    @Override
    public void deleteData(EngineModel model){
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Only summary rows whose item type is in itemTypes are cleared for this organisation and
        // period.
        this.clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet("amount");
    }
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        customParams.put("columnType", column);
        // Unlike A100000_1_DGFormPlugin, the row's own item type is always passed unchanged.
        customParams.put("itemnumber", itemtype);
        return customParams;
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : itemTypes) {
            // The item number and the last argument are both the row's 1-based position. For
            // example, 1030201 is row 36.
            list.add(new DraftProperties(String.valueOf(itemTypes.indexOf(itemType) + 1), itemType, String.valueOf(itemTypes.indexOf(itemType) + 1)));
        }
        return list;
    }
}
