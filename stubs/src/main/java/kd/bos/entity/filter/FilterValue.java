// Stand-in for the platform's FilterValue: one value of a filter row (its text, and the id of a
// referenced row).
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;
    private String id;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public Object getValue() { return value; }

    public void setValue(Object value) { this.value = value; }
}
