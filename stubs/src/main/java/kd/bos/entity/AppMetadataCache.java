// Stand-in for the platform's AppMetadataCache: app metadata from the seeded rows of entity
// bos_app (number, appid, cloud); null for an app that is not there.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_app", "appid,cloud", new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : new AppInfo(app.getString("appid"), app.getString("cloud"));
    }
}
