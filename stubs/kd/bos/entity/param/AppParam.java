/*
 * Stand-in of the kd.bos host platform, not the host itself: the scope of an app's parameters.
 */
package kd.bos.entity.param;

import java.util.Arrays;

public class AppParam {
    private final Object[] scope;

    public AppParam(String appId, String bizOrgFunctionId, Long orgId, long acctBookId) {
        this.scope = new Object[]{appId, bizOrgFunctionId, orgId, acctBookId};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppParam && Arrays.equals(scope, ((AppParam) other).scope);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(scope);
    }
}
