// Stand-in for the tax base module's EngineHandlerFactory: the engine handler registered for a
// declaration type; the registration is read from src/main/resources/services.json under the key
// "enginehandler/<declare type>" (value: the handler class).
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public class EngineHandlerFactory {
    public static EngineHandler createHandler(String declareType) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("services.json")) {
            String cls = in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("enginehandler/" + declareType);
            if (cls == null) {
                throw new KDBizException("no engine handler registered for " + declareType);
            }
            return (EngineHandler) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (java.io.IOException | ReflectiveOperationException e) {
            throw new KDBizException("engine handler of " + declareType + ": " + e);
        }
    }
}
