// Stand-in for the tax base module's ReportItemsMappingService: how the report items of a
// template's third version map onto second-version items and their entities. Read from seeded
// rows of entity bdtaxr_report_items_mapping: templateid, thirdversion (third-version item),
// secondversion (second-version item), metadata (the entity number of the second-version item).
package kd.taxc.bdtaxr.business.multidideclare.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class ReportItemsMappingService {
    private static final String ENTITY = "bdtaxr_report_items_mapping";
    private static final String FIELDS = "templateid,thirdversion,secondversion,metadata";
    private static final String THIRD = "thirdVersion";

    private static List<DynamicObject> rows(QFilter filter) {
        return QueryServiceHelper.query(ENTITY, FIELDS, new QFilter[]{filter}, "id");
    }

    /** The third-version report items of the request's template, in row order. */
    public static List<String> getThirdVersionReportItemsByTemplate(DeclareRequestModel request) {
        List<String> items = new ArrayList<>();
        for (DynamicObject r : rows(new QFilter("templateid", "=", request.getTemplateId()))) {
            if (!items.contains(r.getString("thirdversion"))) {
                items.add(r.getString("thirdversion"));
            }
        }
        return items;
    }

    /** Item -> the item it maps to: third to second for "thirdVersion", else second to third. */
    public static Map<String, String> getReportItemsMappingInfoByVersionType(DeclareRequestModel request, List<String> items, String versionType) {
        boolean third = THIRD.equals(versionType);
        Map<String, String> map = new LinkedHashMap<>();
        for (DynamicObject r : rows(new QFilter("templateid", "=", request.getTemplateId()))) {
            String from = r.getString(third ? "thirdversion" : "secondversion");
            if (items.contains(from)) {
                map.put(from, r.getString(third ? "secondversion" : "thirdversion"));
            }
        }
        return map;
    }

    /** Entity number -> second-version item, for the second-version items of the mapping. */
    public static Map<String, String> getSecondVersionMetaData(Map<String, String> mapping, String versionType) {
        Collection<String> second = THIRD.equals(versionType) ? mapping.values() : mapping.keySet();
        Map<String, String> meta = new LinkedHashMap<>();
        for (DynamicObject r : rows(new QFilter("secondversion", "in", new ArrayList<>(second)))) {
            String entity = r.getString("metadata");
            if (entity != null && !entity.trim().isEmpty()) {
                meta.put(entity, r.getString("secondversion"));
            }
        }
        return meta;
    }
}
