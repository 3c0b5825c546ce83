// Stand-in for the platform's IListColumn: a column of a list (the field it shows).
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    /** A list column showing field `key`. */
    static IListColumn of(String key) {
        return new IListColumn() {
            public String getListFieldKey() { return key; }

            public String toString() { return key; }
        };
    }
}
