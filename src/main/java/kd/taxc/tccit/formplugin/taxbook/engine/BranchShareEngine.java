/*
 * Runs as a one-key-generation engine. runEngine loads the matching rule items and calls the
 * remote rule engine with each rule's entries. It tags every returned row with its factor's entry
 * type and item number, then saves all rows at once. deleteData removes the detail rows of a set
 * of orgs for exactly the same period start and end.
 */
package kd.taxc.tccit.formplugin.taxbook.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Fetches the three branch-sharing factors of a tax org for a period into
 * tccit_branch_share_detail: each enabled standing-book rule (tccit_standbook_rule_item) of the
 * org, or shared by all orgs, whose item is one of ITEMNUMBERLIST is run through the rule engine
 * service; its rows are stored with the entry type of the factor.
 */
public class BranchShareEngine implements IEngine {

    private static final String DETAIL = "tccit_branch_share_detail";

    /** Item number of each factor -> entry type (bill field) it feeds. */
    private static final Map<String, String> ENTRY_TYPES = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so ITEMNUMBERLIST lists income, salary and asset in that order.
        ENTRY_TYPES.put("FZJGYYSR", "income");
        ENTRY_TYPES.put("FZJGZGXC", "salary");
        ENTRY_TYPES.put("FZJGZCZE", "asset");
    }

    /** Standing-book items of the factors: operating income, employee pay, total assets. */
    public static final Collection<String> ITEMNUMBERLIST = new ArrayList<>(ENTRY_TYPES.keySet());

    /** Removes the period's detail rows of the custom "taxorgids". */
    @Override
    public void deleteData(EngineModel model) {
        // Deletion takes the whole "taxorgids" collection, while runEngine writes one org; rows
        // match only on the exact period start and end.
        Object orgs = model.getCustom().get("taxorgids");
        DeleteServiceHelper.delete(DETAIL, new QFilter[]{new QFilter("taxorg", "in", orgs),
                new QFilter("skssqq", "=", DateUtils.stringToDate(model.getStartDate())),
                new QFilter("skssqz", "=", DateUtils.stringToDate(model.getEndDate()))});
    }

    /** Writes the detail rows of the custom "taxorgid" for the period. */
    @Override
    @SuppressWarnings("unchecked")
    public void runEngine(EngineModel model) {
        // The custom value is read through its string form, so a number or a numeric string both
        // work.
        Long taxOrgId = Long.valueOf(String.valueOf(model.getCustom().get("taxorgid")));
        Date start = DateUtils.stringToDate(model.getStartDate());
        Date end = DateUtils.stringToDate(model.getEndDate());
        QFilter filter = new QFilter("standingbooks.number", "in", ITEMNUMBERLIST);
        filter.and(new QFilter("enable", "=", "1"));
        // A rule applies when its org is this tax org, zero or empty; zero and empty mark rules
        // shared by all orgs.
        filter.and(new QFilter("org", "=", taxOrgId).or(new QFilter("org", "=", 0L)).or(QFilter.isNull("org")));
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("tccit_standbook_rule_item", "*", new QFilter[]{filter})) {
            String item = rule.getDynamicObject("standingbooks").getString("number");
            // The engine gets both the tax org and the model's org, the period, the detail entity
            // and the rule's entry rows.
            RuleEngineDto dto = new RuleEngineDto(taxOrgId, Long.valueOf(model.getOrgId()), start, end, DETAIL, null,
                    rule.getDynamicObjectCollection("entryentity"));
            for (DynamicObject row : (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr",
                    "RuleEnginService", "getRuleEnginData", dto)) {
                // The item number of the rule that returned the row chooses its entry type, so
                // each row feeds one factor.
                row.set("entrytype", ENTRY_TYPES.get(item));
                row.set("itemnumber", item);
                rows.add(row);
            }
        }
        // Nothing is saved when no rule returned rows.
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
