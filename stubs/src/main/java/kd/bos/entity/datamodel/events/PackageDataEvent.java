// Stand-in for the platform's PackageDataEvent: one grid cell being rendered; the source is the
// column's field edit. Plug-ins change the shown text or drop the cell's link.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private Object formatValue;
    private List<String> noLinkKey = new ArrayList<>();

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() { return rowData; }

    public Object getFormatValue() { return formatValue; }

    public void setFormatValue(Object formatValue) { this.formatValue = formatValue; }

    public List<String> getNoLinkKey() { return noLinkKey; }

    public void setNoLinkKey(List<String> noLinkKey) { this.noLinkKey = noLinkKey; }
}
