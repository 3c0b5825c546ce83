// Stand-in for the tax base module's DeclareCellKeyVo: the parts of a cell key
// ("table#row#field", or "table_row#table_field"): table (row member), row index and field.
package kd.taxc.bdtaxr.common.vo;

public class DeclareCellKeyVo {
    private final String rowMember;
    private final String indexStr;
    private final String field;
    private int index;

    public DeclareCellKeyVo(String rowMember, String indexStr, String field) {
        this.rowMember = rowMember;
        this.indexStr = indexStr;
        this.field = field;
    }

    public String getRowMember() { return rowMember; }

    public String getIndexStr() { return indexStr; }

    public String getField() { return field; }

    /** The row of a dynamic region ("region#row#field"); 0 for a fixed cell. */
    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }
}
