// Stand-in for the platform's PermResult: whether a permission operation went through.
package kd.bos.permission.model;

public class PermResult {
    private final boolean ok;

    public PermResult(boolean ok) {
        this.ok = ok;
    }

    public boolean isOk() { return ok; }
}
