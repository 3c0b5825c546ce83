// Stand-in for the tax base module's CheckResult: a check's message and whether it passed.
package kd.taxc.bdtaxr.common.refactor.formula.verify;

public class CheckResult {
    private final String msg;
    private final boolean pass;

    public CheckResult(String msg, boolean pass) {
        this.msg = msg;
        this.pass = pass;
    }

    public String getMsg() { return msg; }

    public boolean isPass() { return pass; }
}
