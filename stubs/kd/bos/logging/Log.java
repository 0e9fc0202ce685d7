/*
 * Stand-in of the kd.bos host platform, not the host itself: a log.
 */
package kd.bos.logging;

public interface Log {
    void info(String message);

    void error(String message);

    void error(String message, Throwable error);
}
