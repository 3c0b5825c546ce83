// Stand-in for the platform's ControlFilters: field -> values chosen in a list's filter container.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.Map;

public class ControlFilters {
    private final Map<String, ControlFilter> filters = new LinkedHashMap<>();

    public Map<String, ControlFilter> getFilters() { return filters; }

    public String toString() { return filters.toString(); }
}
