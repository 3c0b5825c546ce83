// Stand-in for the platform's MessageBoxClosedEvent: a confirm box was answered.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object view, String callBackId, MessageBoxResult result) {
        super(view);
        this.callBackId = callBackId;
        this.result = result;
    }

    public String getCallBackId() { return callBackId; }

    public MessageBoxResult getResult() { return result; }

    public String getResultValue() { return result.name(); }
}
