// Stand-in for the platform's OperateErrorInfo: one error of an operation (row pk, message).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
    private Object pkValue;
    private String message;
    private String level = "FatalError";

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String message, String level) {
        this.pkValue = pkValue;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() { return pkValue; }

    public String getMessage() { return message; }

    public void setMessage(String message) { this.message = message; }

    public String getLevel() { return level; }

    public String toString() { return message; }
}
