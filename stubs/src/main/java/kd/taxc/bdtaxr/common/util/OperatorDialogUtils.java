// Stand-in for the tax base module's OperatorDialogUtils: writes the operation log (entity
// bos_operationlog: app, entity, opname, opdesc, org, user, time).
package kd.taxc.bdtaxr.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OperatorDialogUtils {
    public static void operateDialog(String appId, String entity, String opName, String opDesc) {
        operateDialog(appId, entity, opName, opDesc, RequestContext.get().getOrgId());
    }

    /** The log of an operation on a bill, with the bill's number. */
    public static void operateDialog(String appId, String entity, String opName, String opDesc, String billNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("app", appId);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("billno", billNo);
        log.set("org", RequestContext.get().getOrgId());
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public static void operateDialog(String appId, String entity, String opName, String opDesc, Long orgId) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("app", appId);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        log.set("org", orgId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
