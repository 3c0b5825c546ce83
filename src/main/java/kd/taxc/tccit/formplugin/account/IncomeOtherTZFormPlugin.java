/*
 * Sets up the shared ledger logic for the other-income summary and detail entities, with item
 * types "60107" and "count" and the INCOME_ADJUST rule type. On new data it recalculates and saves
 * only when canReCalc allows, but it always loads the grid afterwards. calcSummery also
 * recalculates and saves, while calcSummaryResult returns rule rows only, without a total row and
 * without saving. The saved rows form the "tccit_income_other_sum" table that row 10 of the income
 * adjustment summary sums.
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
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 收入调整-其他业务收入台账 表单插件
 */
public class IncomeOtherTZFormPlugin extends InComeZcCommTZFormPlugin implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_income_other_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_income_other_det";
    /**
     * "60107" is the item type stamped on every rule row. "count" lets initData load the saved
     * total row as well.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("60107","count");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.INCOME_ADJUST);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The detail entity name is set before delegating, so the dialog parameters carry it.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.INCOME_ADJUST);
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears the period for both item types, covering the rule rows and the total row.
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(ZZJE, TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String ruleid = row.getString(RULE_ID);
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", column.equals(ZZJE) ? ZZJE : "ssje");
        customParams.put("columnType", column);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // Passing false leaves out the total row, and nothing is saved here.
        return getCalSumResult(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.INCOME_ADJUST, false);
    }
}
