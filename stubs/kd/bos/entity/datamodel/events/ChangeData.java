/*
 * Stand-in of the kd.bos host platform, not the host itself: a field's value before and after an
 * edit.
 */
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private final Object newValue;
    private final Object oldValue;

    public ChangeData(Object newValue, Object oldValue) {
        this.newValue = newValue;
        this.oldValue = oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }
}
