// Stand-in for the platform's IClientViewProxy: the channel of client-side control calls.
package kd.bos.form;

public interface IClientViewProxy {
    void invokeControlMethod(String key, String methodName, Object... args);
}
