// Stand-in for the platform's UserServiceHelper: users (entity bos_user) as maps of their fields.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {
    /** One map (id, number, name) per user found, in the order of the ids. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject u = QueryServiceHelper.queryOne("bos_user", "id,number,name", new QFilter[]{new QFilter("id", "=", id)});
            if (u != null) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", u.getLong("id"));
                m.put("number", u.getString("number"));
                m.put("name", u.getString("name"));
                result.add(m);
            }
        }
        return result;
    }
}
