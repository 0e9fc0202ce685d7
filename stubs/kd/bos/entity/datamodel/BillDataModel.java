/*
 * Stand-in of the kd.bos host platform, not the host itself: the data model over a bill, with its
 * head values and the rows of one entry. It raises no change events, so init mode changes nothing.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDataModel implements IDataModel {
    private final DynamicObject bill;
    private final String entryKey;

    public BillDataModel(DynamicObject bill, String entryKey) {
        this.bill = bill;
        this.entryKey = entryKey;
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        return bill.getDynamicObjectCollection(entryKey).get(rowIndex).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        bill.set(name, value);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        bill.getDynamicObjectCollection(entryKey).get(rowIndex).set(name, value);
    }

    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
