/*
 * Stand-in of the kd.bos host platform, not the host itself: the message channels.
 */
package kd.bos.message.api;

public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
