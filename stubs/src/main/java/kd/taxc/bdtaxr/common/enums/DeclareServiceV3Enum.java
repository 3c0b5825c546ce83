// Stand-in for the tax base module's DeclareServiceV3Enum: named services of the declaration
// runtime. GET_FIELDS_TYPE_SHOW_BY_VERSION gives the field type and format of every cell of the
// request's template, read from the template store (entity bdtaxr_template_cell: templateid,
// cellkey, fieldtype, formatstr, scale). GET_DYNROWNOLIST gives the dynamic row numbers of the
// template (entity bdtaxr_template_dynrow: templateid, rowno), called with the args {request}.
package kd.taxc.bdtaxr.common.enums;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public enum DeclareServiceV3Enum {
    GET_FIELDS_TYPE_SHOW_BY_VERSION, GET_DYNROWNOLIST;

    public static Object getMethod(DeclareServiceV3Enum service, DeclareRequestModel requestModel, Object arg) {
        Map<String, EntityField> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bdtaxr_template_cell", "cellkey,fieldtype,formatstr,scale",
                new QFilter[] {new QFilter("templateid", "=", String.valueOf(requestModel.getTemplateId()))}, "id")) {
            EntityField f = new EntityField();
            f.setFieldId(row.getString("cellkey"));
            f.setFieldType(row.getString("fieldtype"));
            f.setFormatStr(row.getString("formatstr"));
            f.setScale(row.get("scale") == null ? null : row.getInt("scale"));
            map.put(f.getFieldId(), f);
        }
        return map;
    }

    public static Object getMethod(DeclareServiceV3Enum service, Object[] args) {
        DeclareRequestModel requestModel = (DeclareRequestModel) args[0];
        if (service != GET_DYNROWNOLIST) {
            return getMethod(service, requestModel, args.length > 1 ? args[1] : null);
        }
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bdtaxr_template_dynrow", "rowno",
                new QFilter[] {new QFilter("templateid", "=", requestModel.getTemplateId())}, "id")) {
            rows.add(row.getString("rowno"));
        }
        return rows;
    }
}
