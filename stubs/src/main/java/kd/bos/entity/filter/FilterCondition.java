// Stand-in for the platform's FilterCondition: the rows of a filter. createMetaData() checks that
// every row names a field and a compare type.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }

    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }

    public void createMetaData() {
        for (SimpleFilterRow row : filterRow) {
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty() || row.getCompareType() == null) {
                throw new IllegalArgumentException("a filter row needs a field and a compare type");
            }
        }
    }
}
