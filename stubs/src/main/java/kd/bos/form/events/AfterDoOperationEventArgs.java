// Stand-in for the platform's AfterDoOperationEventArgs: raised after a form operation ran.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.operate.result.OperationResult;

public class AfterDoOperationEventArgs extends EventObject {
    private final String operateKey;
    private final OperationResult operationResult;

    public AfterDoOperationEventArgs(Object operate, String operateKey, OperationResult result) {
        super(operate);
        this.operateKey = operateKey;
        this.operationResult = result;
    }

    public String getOperateKey() { return operateKey; }

    public OperationResult getOperationResult() { return operationResult; }
}
