/*
 * Stand-in of the kd.bos host platform, not the host itself: a business error.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
