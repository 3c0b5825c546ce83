/*
 * Tells whether a data source id points at one of four known entities, each check being one exists
 * query on the id and the entity name. It also resolves amount field ids and the default field
 * mapping of the rule grids. Every method queries on each call; nothing is cached.
 */
package kd.taxc.tccit.business.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The module's own data sources among the rule data sources (tctb_datasource_pkrules, the
 * entity a rule grid's "table" picks; amount fields in tpo_datasource_field by tableid): the
 * high-tech preference detail (rdesd_gxqyyhmx), the preference detail (rdesd_yhmx) and the
 * unfinished-product sales ledger of real-estate developers and its reversal.
 */
public class CustomDataSourceService {
    public static final String DATASOURCE = "tctb_datasource_pkrules";
    public static final String DATASOURCE_FIELD = "tpo_datasource_field";

    public static boolean isRdesdGxqyyhmx(Long id) {
        return is(id, "rdesd_gxqyyhmx");
    }

    public static boolean isRdesdyhmx(Long id) {
        return is(id, "rdesd_yhmx");
    }

    public static boolean isXswwg(Long id) {
        return is(id, "tccit_xswwg");
    }

    public static boolean iszhdXswwg(Long id) {
        return is(id, "tccit_zhd_xswwg");
    }

    private static boolean is(Long id, String entityName) {
        // A null or zero id gives false without any query.
        return id != null && id != 0L && QueryServiceHelper.exists(DATASOURCE,
                new QFilter[]{new QFilter("id", "=", id), new QFilter("entityname", "=", entityName)});
    }

    /** Id of the source's amount field with this field name, or null. */
    public static Object getAmountFieldOfValueWithId(Long tableId, String fieldName) {
        // Matches the table id and the exact field name.
        DynamicObject field = QueryServiceHelper.queryOne(DATASOURCE_FIELD, "id",
                new QFilter[]{new QFilter("tableid", "=", tableId), new QFilter("fieldname", "=", fieldName)});
        // The id is returned boxed as an Object, and null when no field matches.
        return field == null ? null : field.getLong("id");
    }

    /** Grid "table<suffix>" property -> amount field it takes by default from the ledger, per item. */
    public static Map<String, Object> getDatasourceOfDefaultFieldMapping(String itemNumber) {
        Map<String, Object> map = new HashMap<>();
        // Only item 8010501 has defaults; any other item gets an empty map. A new map is built on
        // each call, so callers may change it.
        if ("8010501".equals(itemNumber)) {
            map.put("table1", "srje");
            map.put("table2", "srje");
            map.put("table3", "yjmle");
            map.put("table4", "yjmle");
        }
        return map;
    }

    /** Ids of the data sources matching the filters. */
    public static List<Long> query(QFilter[] filters) {
        // Returns the ids in query order, and an empty list when nothing matches.
        return QueryServiceHelper.query(DATASOURCE, "id", filters).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
