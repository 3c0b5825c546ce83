/*
 * Only data can change after creation, through setData. The factories fix success to TRUE or FALSE
 * and leave data null unless it is given.
 */
package kd.taxc.tccit.business.pojo;

/**
 * Result of a check or an action: a success flag, a message and optional data. A success that
 * carries a message is a warning; ok() carries none.
 */
public class DataResultVo {

    /**
     * A boxed Boolean: the public constructor accepts null, so getSuccess may return null, while
     * the factories always set TRUE or FALSE.
     */
    private Boolean success;
    private String message;
    private Object data;

    public DataResultVo(Boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static DataResultVo ok() {
        // An empty string rather than null, so getMessage on this result never returns null.
        return new DataResultVo(Boolean.TRUE, "", null);
    }

    public static DataResultVo success(String message) {
        return new DataResultVo(Boolean.TRUE, message, null);
    }

    public static DataResultVo success(String message, Object data) {
        return new DataResultVo(Boolean.TRUE, message, data);
    }

    public static DataResultVo fail(String message) {
        return new DataResultVo(Boolean.FALSE, message, null);
    }

    public static DataResultVo fail(String message, Object data) {
        return new DataResultVo(Boolean.FALSE, message, data);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // data is appended through its own toString, and a null prints as null.
        return "DataResultVo{success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
