// Stand-in for the tax base module's DeclareUtils: runs a bill operation (submit, unsubmit, audit,
// unaudit ...) of a declaration entity on the given ids and shows its result on the view; true
// when it succeeded.
package kd.taxc.bdtaxr.common.util;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class DeclareUtils {
    public static boolean submit(IFormView view, List<Object> pks, String operationKey, String entity, boolean showMessage) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks.stream().map(p -> Long.valueOf(String.valueOf(p))).toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity, objs, OperateOption.create());
        view.showOperationResult(result);
        return result.isSuccess();
    }
}
