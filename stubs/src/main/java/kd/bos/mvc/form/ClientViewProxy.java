// Stand-in for the platform's ClientViewProxy: the channel of client-side control calls. There
// is no client here, so a call has no effect.
package kd.bos.mvc.form;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {
    public void invokeControlMethod(String key, String methodName, Object... args) {
    }
}
