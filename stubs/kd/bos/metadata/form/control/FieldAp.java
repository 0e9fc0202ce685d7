/*
 * Stand-in of the kd.bos host platform, not the host itself: a field's layout and title.
 */
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<Object> {
    private final LocaleString name;

    public FieldAp(String key, String name, boolean hidden, String visible) {
        super(key, hidden, visible);
        this.name = new LocaleString(name);
    }

    public LocaleString getName() {
        return name;
    }
}
