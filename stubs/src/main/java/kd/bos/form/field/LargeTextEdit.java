// Stand-in for the platform's LargeTextEdit: a long text field whose full text is kept in a tag
// field (metadata control key "tag", default "<key>_tag").
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    private String tagFieldKey;

    public String getTagFieldKey() { return tagFieldKey != null ? tagFieldKey : key + "_tag"; }

    public void setTagFieldKey(String tagFieldKey) { this.tagFieldKey = tagFieldKey; }
}
