// Stand-in for the platform's ControlFilter: the values chosen for one field in a list's filter
// container.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value;

    public ControlFilter(List<Object> value) { this.value = new ArrayList<>(value); }

    public List<Object> getValue() { return value; }

    public String toString() { return value.toString(); }
}
