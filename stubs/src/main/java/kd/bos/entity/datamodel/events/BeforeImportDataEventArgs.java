// Stand-in for the platform's BeforeImportDataEventArgs: one parsed row of a form import and the
// import options ("importtype"...); a plug-in may change the row, or cancel it with messages
// (setCancelMessages(entryIndex, rowIndex, messages)).
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final Map<String, Object> option;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() { return sourceData; }

    public Map<String, Object> getOption() { return option; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public void setCancelMessages(int entryIndex, int rowIndex, List<String> messages) {
        for (String m : messages) {
            cancelMessages.add((rowIndex > 0 ? "entry row " + (rowIndex + 1) + ": " : "") + m);
        }
    }

    public List<String> getCancelMessages() { return cancelMessages; }
}
