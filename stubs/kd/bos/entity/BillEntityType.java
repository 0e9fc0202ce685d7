/*
 * Stand-in of the kd.bos host platform, not the host itself: a bill's entity type, which names
 * the form of its bill-type parameters.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    private final String billTypePara;

    public BillEntityType(String name, String billTypePara) {
        super(name);
        this.billTypePara = billTypePara;
    }

    public String getBillTypePara() {
        return billTypePara;
    }
}
