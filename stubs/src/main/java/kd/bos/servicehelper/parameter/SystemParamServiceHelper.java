// Stand-in for the platform's SystemParamServiceHelper: saves app parameters as rows of
// sys_app_param (app: the app's number, from bos_app by app id; paramkey; org; value), the rows
// kd.taxc.bdtaxr.common.util.param.SystemParamUtil reads. An org's existing value is replaced.
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {
    private static final Log LOG = LogFactory.getLog(SystemParamServiceHelper.class);

    public static void saveAppParameter(AppParam param, Map<String, Object> values) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "number", new QFilter[]{new QFilter("appid", "=", param.getAppId())});
        String appNumber = app == null ? param.getAppId() : app.getString("number");
        long org = param.getOrgId() == null ? 0L : param.getOrgId();
        LOG.info("saveAppParameter " + param + " " + values);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("sys_app_param", "app,paramkey,org,value", new QFilter[]{
                    new QFilter("app", "=", appNumber), new QFilter("paramkey", "=", e.getKey()), new QFilter("org", "=", org)});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("sys_app_param");
                row.set("app", appNumber);
                row.set("paramkey", e.getKey());
                row.set("org", org);
            }
            row.set("value", e.getValue() == null ? null : e.getValue().toString());
            SaveServiceHelper.save(row);
        }
    }
}
