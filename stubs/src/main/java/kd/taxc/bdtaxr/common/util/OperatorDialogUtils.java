// Stand-in for the tax base module's OperatorDialogUtils: writes the operation log (entity
// bos_operationlog: app, entity, opname, opdesc, org, user, time).
package kd.taxc.bdtaxr.common.util;

import java.util.Date;
import java.util.function.Consumer;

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
        save(appId, entity, opName, opDesc, RequestContext.get().getOrgId(), log -> log.set("billno", billNo));
    }

    public static void operateDialog(String appId, String entity, String opName, String opDesc, Long orgId) {
        save(appId, entity, opName, opDesc, orgId, log -> {
        });
    }

    /** Saves the log; setBillNo sets the bill's number, if the log has one. */
    private static void save(String appId, String entity, String opName, String opDesc, Long orgId, Consumer<DynamicObject> setBillNo) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_operationlog");
        log.set("app", appId);
        log.set("entity", entity);
        log.set("opname", opName);
        log.set("opdesc", opDesc);
        setBillNo.accept(log);
        log.set("org", orgId);
        log.set("user", RequestContext.get().getCurrUserId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
