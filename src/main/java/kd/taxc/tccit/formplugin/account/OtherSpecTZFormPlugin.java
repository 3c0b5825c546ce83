/*
 * Ties the generic summary logic to the summary entity tccit_other_spec_sum, the detail entity
 * tccit_other_spec_det, item code 90101 plus the "count" total type, and rule type OTHER.
 * beforeBindData can recalculate and save, then loads the grid. The Observer methods let outside
 * callers recalculate, clear a period, or get the unsaved rule rows. This entity name matches the
 * spectz switch in getCalSumResult, so a policy with spectz false yields null after the period is
 * cleared.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.OpenDraftService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

public class OtherSpecTZFormPlugin extends OtherCommTZFormPlugin implements Observer {

    public static final String SUMMARY_ENTRY_NAME = "tccit_other_spec_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_other_spec_det";
    /**
     * The same static set filters queries, rule selection and period clearing, so rows of both the
     * code and the "count" total are loaded or cleared.
     */
    public static final Set<String> itemTypes = Sets.newHashSet("90101","count");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        OpenDraftService.getPolicyCustomer(customParams);
        if (canReCalc(customParams)) {
            calc(customParams, SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.OTHER);
        }
        initData(SUMMARY_ENTRY_NAME,itemTypes);
    }



    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // entryname is added to the view's params so it travels to the dialog with the keys the
        // base method adds.
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        super.hyperLinkClick(evt);
    }

    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams, SUMMARY_ENTRY_NAME,itemTypes,RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.OTHER);
    }

    @Override
    public void deleteData(EngineModel model) {
        // Organisation and period come from the engine model rather than form params, so
        // clearCurrentPeriod gets null params.
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME,itemTypes);
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        // One amount column for any entryName.
        return Sets.newHashSet(NSTZJE);
    }

    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // 创建参数映射
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Sets the same drill-down keys as hyperLinkClick, on the view's own param map, for a row
        // and column chosen by the caller.
        String ruleid = row.getString("ruleid");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", NSTZJE);
        customParams.put("columnType", column);
        customParams.put("ruleid", ruleid);
        customParams.put("itemnumber", ruleid);
        return customParams;
    }

    @Override
    public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        // With isNew true nothing is saved and no total row is built; rows of type "count" are
        // filtered out, and null from a spectz-off policy or no rules stays null.
        DynamicObjectCollection result = getCalSumResult(customParams, SUMMARY_ENTRY_NAME, itemTypes, RULE_DETAIL_ENTRY_NAME, RuleTypeEnum.OTHER, true);
        return result == null ? null : result.stream().filter(e -> !("count".equals(e.getString("itemtype")))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
}
