/*
 * Stand-in of the kd.bos host platform, not the host itself: which bills an operation succeeded on.
 */
package kd.bos.entity.operate.result;

import java.util.List;

public class OperationResult {
    private final boolean success;
    private final List<Object> successPkIds;
    private final String message;

    public OperationResult(boolean success, List<Object> successPkIds, String message) {
        this.success = success;
        this.successPkIds = successPkIds;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public String getMessage() {
        return message;
    }
}
