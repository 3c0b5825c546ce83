// Stand-in for the platform's FieldTip: a tip shown next to a field (recorded as output).
package kd.bos.form;

public class FieldTip {
    public enum FieldTipsLevel { Info, Warning, Error }

    public enum FieldTipsTypes { others, notNull }

    private final FieldTipsLevel level;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    /**
     * The type argument is dropped in this stub, unlike the platform's FieldTip, which keeps the
     * tip's type along with its level, field and text.
     */
    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public void setSuccess(boolean success) { this.success = success; }

    public String toString() { return fieldKey + " " + level + (success ? " cleared" : ": " + tip); }
}
