// Stand-in for the platform's BeforeDoOperationEventArgs: raised before a form operation runs;
// the source is the operation (FormOperate, Save, Donothing); cancelling stops it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object operate) { super(operate); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
