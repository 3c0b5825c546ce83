// Stand-in for the tax base module's rule engine service (taxc/bdtaxr RuleEnginService, reached
// through DispatchServiceHelper): computes the source rows of a rule's lines from the accounting
// data in the store. For each line: the rows of the line's data source table (`<p>table`: a
// reference with name/subname/ischild, or an entity number) of the org (dto currentOrg, else org)
// dated in the period (field names from the dto's rule filter map: "org", "date") that pass the
// line's `<p>filtercondition` (a QFilter.of expression), summed over `<p>amountfield` (a reference
// with fieldname, or a field name) into fetchamount; amount is that sum turned by
// `<p>datadirection` ("-1" negates) and `<p>absolute`. <p> is the prefix of the entry's name
// (quickentryentity -> quick). One unsaved row of the dto's account entity per line, holding the
// line's table and amount field as given.
package kd.taxc.bdtaxr.business.ruleengine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;

public class RuleEnginService {

    public List<DynamicObject> getRuleEnginData(RuleEngineDto dto) {
        List<DynamicObject> result = new ArrayList<>();
        DynamicObjectCollection lines = dto.getEntries();
        if (lines == null || lines.isEmpty()) {
            return result;
        }
        String entryName = lines.getDynamicObjectType() != null ? lines.getDynamicObjectType().getName() : "entryentity";
        String p = entryName.endsWith("entryentity") ? entryName.substring(0, entryName.length() - "entryentity".length()) : "";
        DynamicObject rule = lines.getParent() instanceof DynamicObject ? (DynamicObject) lines.getParent() : null;
        Map<String, String> names = dto.getRuleFilterMap() == null ? Collections.emptyMap() : dto.getRuleFilterMap();
        Long org = dto.getCurrentOrg() != null ? dto.getCurrentOrg() : dto.getOrg();
        for (DynamicObject line : lines) {
            String table = tableName(line.get(p + "table"));
            String field = name(line.get(p + "amountfield"), "fieldname");
            if (table == null || field == null) {
                continue;
            }
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter(names.getOrDefault("org", "org"), "=", org));
            filters.add(new QFilter(names.getOrDefault("date", "bizdate"), ">=", dto.getStartDate()));
            filters.add(new QFilter(names.getOrDefault("date", "bizdate"), "<=", dayEnd(dto.getEndDate())));
            String condition = line.getString(p + "filtercondition");
            if (condition != null && !condition.trim().isEmpty()) {
                filters.add(QFilter.of(condition));
            }
            BigDecimal fetched = BigDecimal.ZERO;
            for (DynamicObject source : QueryServiceHelper.query(table, field, filters.toArray(new QFilter[0]))) {
                fetched = fetched.add(source.getBigDecimal(field));
            }
            BigDecimal amount = "-1".equals(line.getString(p + "datadirection")) ? fetched.negate() : fetched;
            if (line.getBoolean(p + "absolute")) {
                amount = amount.abs();
            }
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(dto.getAccountEntity()));
            row.set("org", dto.getOrg());
            row.set("taxorg", org);
            row.set("skssqq", dto.getStartDate());
            row.set("skssqz", dto.getEndDate());
            row.set("ruleid", rule == null ? 0L : rule.getLong("id"));
            row.set("itemnumber", rule == null || rule.getDynamicObject("item") == null ? null : rule.getDynamicObject("item").getString("number"));
            row.set("entrytype", line.getString(p + "datatype"));
            row.set("ruleentitytype", dto.getRuleEnginEntityType());
            row.set("rulepurpose", dto.getRulePurpose());
            row.set("taxaccountserialno", dto.getTaxaccountserialno());
            row.set("table", line.get(p + "table"));
            row.set("amountfield", line.get(p + "amountfield"));
            row.set("datadirection", line.getString(p + "datadirection"));
            row.set("filtercondition", condition);
            row.set("fetchamount", fetched);
            row.set("amount", amount);
            result.add(row);
        }
        return result;
    }

    private static String tableName(Object table) {
        if (table instanceof DynamicObject) {
            DynamicObject t = (DynamicObject) table;
            String sub = t.getString("subname");
            return !t.getBoolean("ischild") && sub != null && !sub.trim().isEmpty() ? sub : t.getString("name");
        }
        return name(table, "name");
    }

    private static String name(Object value, String field) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString(field);
        }
        return value == null || value.toString().trim().isEmpty() ? null : value.toString();
    }

    private static Date dayEnd(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }
}
