/*
 * Stand-in of the kd.bos host platform, not the host itself: the one request context, with the
 * client's context path and the account id that the caller sets.
 */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private String clientFullContextPath;
    private String accountId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
