// Stand-in for the platform's filter object built by FilterBuilder: the filter as text.
package kd.bos.entity.filter;

public class FilterObject {
    private final String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() { return filter; }
}
