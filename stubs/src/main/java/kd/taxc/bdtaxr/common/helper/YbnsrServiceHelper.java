// Stand-in for the tax base module's YbnsrServiceHelper: the declaration (tcvat_nsrxx) of an org,
// template type and exact period, with further equal filters; see YbnsrService.
package kd.taxc.bdtaxr.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;

public class YbnsrServiceHelper {
    public static DynamicObject queryYbnsrWithEx(String orgid, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        return YbnsrService.queryYbnsr(orgid, type, startDate, endDate, extendParams);
    }
}
