// Stand-in for the tax base module's EngineHandler: the engines that make up one declaration type's
// draft, for a model.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.List;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface EngineHandler {
    List<IEngine> getEngineList(EngineModel model);
}
