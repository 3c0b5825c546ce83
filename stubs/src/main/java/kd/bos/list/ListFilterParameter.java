// Stand-in for the platform's list filter parameter: the filters (and order) a list or a list's
// tree is opened with. `setFilter` adds to the filters already set, so that two calls both hold.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public List<QFilter> getQFilters() { return qFilters; }

    public void setQFilters(List<QFilter> filters) { qFilters = new ArrayList<>(filters); }

    public void setFilter(QFilter filter) { qFilters.add(filter); }

    public String getOrderBy() { return orderBy; }

    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
}
