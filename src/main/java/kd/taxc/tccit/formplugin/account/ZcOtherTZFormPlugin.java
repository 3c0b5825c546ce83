/*
 * Computes the other asset adjustments from the asset rule type and shows them in a summary of
 * item 70105 and a "count" row. The base class does the calculation; this class only supplies the
 * summary entity, the rule-detail entity and the item set. The same calculation runs on page open
 * when recalculation is allowed, and again when an observer asks for it. Drill-down from an amount
 * cell opens the rule details for that row's rule.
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
 * B105040 资产类调整-其他 (A105000 row 35): one row per asset-adjustment rule of item 70105 and a
 * total row (read by A105000-4 row 4); adjustment = book less tax (the base's rule for this detail).
 */
public class ZcOtherTZFormPlugin extends InComeZcCommTZFormPlugin implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_zc_other_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_zctz_other_det";
    /**
     * Item types the base reads and clears: the adjustment item and the total row.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("70105", "count");

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation depends on the custom parameters, but initData always runs afterwards, so
        // the page shows the rows already saved even when nothing was recalculated.
        if (canReCalc(customParams)) {
            calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // The base opens details from the custom parameters, so the detail entity must be set
        // before the base handles the click.
        this.getView().getFormShowParameter().getCustomParams().put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS);
    }

    @Override
    public void deleteData(EngineModel model) {
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Clears only this summary's rows of the org and period.
        clearCurrentPeriod(null, Long.parseLong(model.getOrgId()), skssqq, skssqz, SUMMARY_ENTRY_NAME, itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // Only the book-amount and tax-amount columns act as drill-down links.
        return Sets.newHashSet(ZZJE, TAX_AMOUNT);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        // The book-amount column drills into ZZJE details; any other linked column drills into
        // "ssje".
        customParams.put("entrytype", column.equals(ZZJE) ? ZZJE : "ssje");
        customParams.put("columnType", column);
        // The row's rule id picks which rule's details the drill-down shows.
        customParams.put("itemnumber", row.getString(RULE_ID));
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        return getCalSumResult(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.ASSETS, false);
    }
}
