// Stand-in for the platform's FilterContainerInitArgs: raised when a list builds its filter
// container; plug-ins set default values and combo items of the common filter columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }

    public CommonFilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (c.getFieldName().equals(fieldName) && c instanceof CommonFilterColumn) {
                return (CommonFilterColumn) c;
            }
        }
        return null;
    }
}
