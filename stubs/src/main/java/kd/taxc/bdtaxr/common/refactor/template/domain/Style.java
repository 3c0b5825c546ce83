// Stand-in for the tax base module's template cell Style: here only whether the cell is locked.
package kd.taxc.bdtaxr.common.refactor.template.domain;

public class Style {
    private boolean locked;

    public boolean isLocked() { return locked; }

    public void setLocked(boolean locked) { this.locked = locked; }
}
