// Stand-in for the platform's OperationServiceHelper: runs an operation of an entity on data
// objects. Order: the operation plug-ins named in the metadata ("operations", see
// kd.bos.form.FormMetadataCache) are created; onAddValidators; each validator checks the
// objects, and an object with a fatal error is left out; then, in one transaction, the
// operation's own work on the rest (save: save; delete: delete; submit/audit/unaudit: billstatus
// B/C/A and save; enable/disable: enable 1/0 and save; donothing: none) and
// endOperationTransaction. The result lists the pks done and every validator error, and fails
// when there was an error. An exception in the work rolls it back and propagates.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormMetadataCache;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        JSONObject op = FormMetadataCache.getOperation(entityNumber, operationKey);
        String type = op.getString("type");
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray names = op.getJSONArray("plugins");
        if (names != null) {
            names.forEach(n -> plugins.add(TypesContainer.createInstance(n.toString())));
        }
        OperationResult result = new OperationResult();
        AddValidatorsEventArgs va = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(va));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < ext.length; i++) {
            ext[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<Object> failed = new ArrayList<>();
        for (AbstractValidator v : va.getValidators()) {
            v.setDataEntities(ext);
            v.setEntityKey(entityNumber);
            v.setOperateKey(operationKey);
            v.validate();
            ValidateResult r = v.getValidateResult();
            if (!r.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(r);
                r.getAllErrorInfo().forEach(e -> failed.add(e.getPkValue()));
            }
        }
        List<DynamicObject> ok = new ArrayList<>();
        for (DynamicObject o : dataEntities) {
            if (!failed.contains(o.getPkValue())) {
                ok.add(o);
            }
        }
        DynamicObject[] rows = ok.toArray(new DynamicObject[0]);
        if (rows.length > 0) {
            try (TXHandle tx = TX.required()) {
                try {
                    work(type, entityNumber, rows);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, rows);
                    // Only onAddValidators and endOperationTransaction reach the plug-ins in this
                    // stub. The platform's operation service also raises onPreparePropertys,
                    // beforeExecuteOperationTransaction, beginOperationTransaction and
                    // afterExecuteOperationTransaction, and this stub never calls them.
                    plugins.forEach(p -> p.endOperationTransaction(end));
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            for (DynamicObject o : rows) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        }
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void work(String type, String entity, DynamicObject[] rows) {
        switch (type) {
            case "save":
                SaveServiceHelper.save(rows);
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : rows) {
                    pks.add(o.getPkValue());
                }
                DeleteServiceHelper.delete(entity, pks.toArray());
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "enable":
            case "disable":
                for (DynamicObject o : rows) {
                    if (type.endsWith("able")) {
                        o.set("enable", "enable".equals(type) ? "1" : "0");
                    } else {
                        o.set("billstatus", "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                    }
                }
                SaveServiceHelper.save(rows);
                break;
            default:
        }
    }
}
