// Stand-in for the tax base module's DeclareMainServiceHelper: announces that declaration main
// records changed (for the listeners of the app); here the event is recorded as an output line.
package kd.taxc.bdtaxr.common.helper.tpo.declare;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.taxc.bdtaxr.common.enums.tpo.DeclareOperationEnum;
import kd.taxc.bdtaxr.common.enums.tpo.ModelVersionEnum;

public class DeclareMainServiceHelper {
    public static void fireDeclareMainChangeEvent(List<Long> ids, List<DynamicObject> mains, ModelVersionEnum version,
            DeclareOperationEnum operation, String appId, Map<String, Object> extend) {
        FormView.print("event declare main " + operation + " (" + appId + ", model " + version.getVersion() + "): ids=" + ids);
    }
}
