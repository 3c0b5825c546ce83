// Stand-in for the platform's ApiResult: success flag, message and data of a service call.
package kd.bos.entity.api;

public class ApiResult {
    private boolean success = true;
    private String message;
    private Object data;

    public boolean getSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public Object getData() { return data; }

    public void setData(Object data) { this.data = data; }

    public String toString() { return (success ? "success" : "failure") + (message == null ? "" : ": " + message); }
}
