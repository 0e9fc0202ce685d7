/*
 * Stand-in of the kd.bos host platform, not the host itself: a form's controls in layout order.
 */
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public void addItem(ControlAp<?> item) {
        items.add(item);
    }
}
