// Stand-in for the platform's BeforeItemClickEvent: raised before an item click; cancelling
// stops the click (and the operation bound to the item).
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) { super(source, itemKey, operationKey); }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
