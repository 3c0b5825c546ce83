// Stand-in for the platform's FormOperate: an operation run from a form or list (its key and
// type come from the "operations" metadata; see kd.bos.form.FormMetadataCache).
package kd.bos.form.operate;

public class FormOperate {
    private String operateKey;
    private String type;

    public String getOperateKey() { return operateKey; }

    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }

    public String getType() { return type; }

    public void setType(String type) { this.type = type; }

    /** The operation object for an operation type: Save for "save", Donothing for "donothing". */
    public static FormOperate create(String key, String type) {
        FormOperate op = "save".equals(type) ? new kd.bos.entity.operate.Save()
                : "donothing".equals(type) ? new kd.bos.entity.operate.Donothing() : new FormOperate();
        op.setOperateKey(key);
        op.setType(type);
        return op;
    }
}
