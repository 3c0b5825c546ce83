// Stand-in for the platform's BeforeFilterF7SelectEvent: raised before a list filter field
// opens its picker; plug-ins set the picker's filters and custom params.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String fieldName;
    private List<QFilter> qfilters = new ArrayList<>();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    public List<QFilter> getQfilters() { return qfilters; }

    public void setQfilters(List<QFilter> qfilters) { this.qfilters = new ArrayList<>(qfilters); }

    public Map<String, Object> getCustomParams() { return customParams; }

    public void addCustomParam(String key, Object value) { customParams.put(key, value); }
}
