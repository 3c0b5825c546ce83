// Stand-in for the tax base module's IEngine: a piece of a draft that one-key generation runs or
// clears for a model.
package kd.taxc.bdtaxr.common.onekeygenerate;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface IEngine {
    void runEngine(EngineModel model);

    void deleteData(EngineModel model);
}
