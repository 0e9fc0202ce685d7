/*
 * Stand-in of the kd.bos host platform, not the host itself: a control's layout; T is the kind of
 * control, which the stand-in never builds.
 */
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String key;
    private final boolean hidden;
    private final String visible;

    public ControlAp(String key, boolean hidden, String visible) {
        this.key = key;
        this.hidden = hidden;
        this.visible = visible;
    }

    public String getKey() {
        return key;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getVisible() {
        return visible;
    }
}
