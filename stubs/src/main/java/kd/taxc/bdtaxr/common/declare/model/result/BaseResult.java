// Stand-in for the tax base module's BaseResult: success flag, message and data of an
// extension-point call.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {
    /** The code of a successful result (getCode); a failure has ERROR. */
    public static final String OK = "200";
    public static final String ERROR = "500";

    private final boolean success;
    private final String message;
    private final Object data;

    @com.alibaba.fastjson.annotation.JSONCreator
    private BaseResult(@com.alibaba.fastjson.annotation.JSONField(name = "success") boolean success,
                       @com.alibaba.fastjson.annotation.JSONField(name = "message") String message,
                       @com.alibaba.fastjson.annotation.JSONField(name = "data") Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static BaseResult ok() { return new BaseResult(true, null, null); }

    public static BaseResult ok(Object data) { return new BaseResult(true, null, data); }

    public static BaseResult fail(String message) { return new BaseResult(false, message, null); }

    public boolean isSuccess() { return success; }

    public String getCode() { return success ? OK : ERROR; }

    public String getMessage() { return message; }

    public Object getData() { return data; }
}
