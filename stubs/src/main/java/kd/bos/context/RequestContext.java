// Stand-in for the platform's RequestContext: the current user and org, set by the host runner
// from the scenario. One context per JVM, so pool threads see the same one.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;
    private String userName = "";

    public static RequestContext get() {
        return CURRENT;
    }

    /** Makes the given context the current one (a task's thread takes its dispatcher's). */
    public static RequestContext copyAndSet(RequestContext context) {
        if (context != null && context != CURRENT) {
            CURRENT.userId = context.userId;
            CURRENT.orgId = context.orgId;
            CURRENT.userName = context.userName;
        }
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public String getUserName() {
        return userName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
