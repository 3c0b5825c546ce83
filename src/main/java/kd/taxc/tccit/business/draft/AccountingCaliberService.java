/*
 * Turns the lines of one year rule into unsaved detail rows for a detail entity. Each rule line is
 * sent alone to the base rule engine service, together with the tax org, the model's org, the
 * period and the serial number. Every row the service returns is then tagged with its line's name,
 * conditions and entry type. Its item number is mapped through YearAccEngine, and it is marked
 * with data status "1". The rows come back in line order, and the caller decides whether to save
 * them.
 */
package kd.taxc.tccit.business.draft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

/**
 * Accounting caliber ("会计口径") details of one year rule: each line of the rule's entry is summed
 * over its data source by the tax base rule engine (RuleEnginService) for the tax org and period,
 * and becomes one unsaved row of the detail entity, tagged with the serial number; its entry type
 * is the line's project type, else the entity's default column; its item number the sheet row of
 * the rule's item where the sheet's details are keyed by row (YearAccEngine.getDetailItemNumber).
 */
public class AccountingCaliberService {

    public List<DynamicObject> execute(EngineModel model, Long taxOrgId, DynamicObjectCollection ruleEntries, String serialno,
                                       String entityName) {
        // A null entry collection gives an empty list rather than an error.
        List<DynamicObject> rows = new ArrayList<>();
        if (ruleEntries == null) {
            return rows;
        }
        for (DynamicObject line : ruleEntries) {
            // A one-line collection of the same type and parent lets the engine fetch one line at
            // a time, so every fetched row can be traced back to the line that produced it.
            DynamicObjectCollection one = new DynamicObjectCollection(ruleEntries.getDynamicObjectType(), ruleEntries.getParent(),
                    new ArrayList<>(Collections.singletonList(line)));
            // The period comes from the model's date strings; the model's org id must be numeric
            // text or parseLong throws.
            RuleEngineDto dto = new RuleEngineDto(taxOrgId, Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()),
                    DateUtils.stringToDate(model.getEndDate()), entityName, TaxRuleConstantUtils.getRuleFilterMap(), one);
            dto.setTaxaccountserialno(serialno);
            dto.setTaxCategoryId(DeclareTaxType.QYSDS.getBaseTaxId());
            dto.setRulePurpose("nssb");
            @SuppressWarnings("unchecked")
            List<DynamicObject> fetched = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService",
                    "getRuleEnginData", dto);
            for (DynamicObject row : fetched) {
                // Blank project types fall back to the entity default; for example, a
                // tccit_assets_detail line with no project type gets "zzje".
                String projecttype = line.getString("projecttype");
                row.set("entrytype", StringUtil.isNotBlank(projecttype) ? projecttype : YearAccEngine.getDefaultEntryType(entityName));
                row.set("bizname", line.getString("bizname"));
                row.set("conditionjson", line.getString("conditionjson"));
                row.set("advancedconfjson", line.getString("advancedconfjson"));
                // Fixed-row sheets get their row number here; for example, item 3010501 becomes
                // "001", while unmapped items such as 7010301 stay unchanged.
                row.set("itemnumber", YearAccEngine.getDetailItemNumber(row.getString("itemnumber")));
                // Status "1" is what YearAccEngine.deleteData clears by default, so the next year
                // run replaces these rows.
                row.set("datastatus", "1");
                rows.add(row);
            }
        }
        return rows;
    }
}
