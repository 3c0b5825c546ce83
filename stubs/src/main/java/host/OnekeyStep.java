// Host runner step "onekey" (stand-in for the platform's one-key draft generation):
// {"onekey": "<declaration type>", "orgId": "1", "startDate": "2024-01-01", "endDate": "2024-12-31",
//  "custom": {...}} has the engine handler registered for the declaration type
// (EngineHandlerFactory) execute on that model (custom "declaretype" = the declaration type),
// printing each engine call; a refusal (KDBizException) is printed as the message the handler
// would show.
package host;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public class OnekeyStep implements Step {
    @Override
    public void run(Host host, JSONObject step) {
        String declareType = step.getString("onekey");
        EngineModel model = new EngineModel(step.getString("orgId"), step.getString("startDate"), step.getString("endDate"));
        if (step.getJSONObject("custom") != null) {
            model.getCustom().putAll(step.getJSONObject("custom"));
        }
        model.addCustom("declaretype", declareType);
        Consumer<String> old = AbstractEngineHandler.setOutput(host::print);
        try {
            AbstractEngineHandler handler = (AbstractEngineHandler) EngineHandlerFactory.createHandler(declareType);
            handler.execute(model);
            host.print("onekey " + declareType + " -> done");
        } catch (KDBizException e) {
            host.print("onekey " + declareType + " -> refused: " + e.getMessage());
        } finally {
            AbstractEngineHandler.setOutput(old);
        }
    }
}
