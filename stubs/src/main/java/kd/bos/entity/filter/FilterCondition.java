// Stand-in for the platform's FilterCondition: the rows of a filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() { return filterRow; }

    public void setFilterRow(List<SimpleFilterRow> filterRow) { this.filterRow = filterRow; }
}
