// Stand-in for the platform's PreOpenFormEventArgs: raised before a form opens; cancelling
// keeps it closed.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class PreOpenFormEventArgs extends EventObject {
    private boolean cancel;

    public PreOpenFormEventArgs(Object view) { super(view); }

    public FormShowParameter getFormShowParameter() { return ((kd.bos.form.IFormView) getSource()).getFormShowParameter(); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
