/*
 * Points the shared logic of OtherCommTZFormPlugin at one summary table, one detail table, item
 * types "80104" and "count", and rule type TSSX. Before binding, it passes the custom params to
 * OpenDraftService.getPolicyCustomer, recalculates when canReCalc allows, and loads the grid. Link
 * clicks and createParams write detail-table keys into the form's own custom params map.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class SpecOtherTZFormPlugin extends OtherCommTZFormPlugin implements Observer{
    public static final String SUMMARY_ENTRY_NAME = "tccit_spec_other_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_spec_other_det";
    /**
     * Restricts calculation, loading and deletion to these item types.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("80104","count");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Has no body, so data loading happens only in beforeBindData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }
    @Override
    public void beforeBindData(EventObject e) {
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Runs with the custom params map before canReCalc reads that map.
        OpenDraftService.getPolicyCustomer(customParams);

        if(canReCalc(customParams)){
            calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.TSSX);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Puts the detail table name into the shared map before the parent handles the click.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override

    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.TSSX);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Removes summary rows of these item types for the org and period.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet("nstzje");
    }

    @Override
    public Map<String, Object> createParams(DynamicObject dyo, String columnNumber) {
        // The form's own params map is changed and returned, so these keys stay for later calls.
        // The rule ID fills both ruleid and itemnumber.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = dyo.getString("ruleid");
        customParams.put("entryname", "tccit_spec_other_det");
        customParams.put("entrytype", "nstzje");
        customParams.put("columnType", columnNumber);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        return getCalSumResult(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.TSSX, true);
    }
}
