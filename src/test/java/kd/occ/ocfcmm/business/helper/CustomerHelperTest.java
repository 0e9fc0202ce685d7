/*
 * Checks CustomerHelper's choice of a customer's linkman, address and linked customers. Linkmen
 * and customers are built in memory and saved through BusinessDataServiceHelper, and address rows
 * are saved separately and keyed by customerid. The tests expect a valid default linkman or
 * address to be preferred over the first valid one, invalid entries to be skipped, and a linked
 * customer that fails its role to give way to the customer itself.
 */
package kd.occ.ocfcmm.business.helper;

import static kd.occ.ocfcmm.business.helper.TestRows.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CustomerHelperTest {

    /**
     * linkmen are read in threes: id, isdefault_linkman, invalid. Every customer gets
     * bizpartner_address "Partner Road 9" and is saved, so it can also be found by id.
     */
    private static DynamicObject customer(long id, Object... linkmen) {
        DynamicObject customer = row("bd_customer", id, "bizpartner_address", "Partner Road 9");
        for (int i = 0; i < linkmen.length; i += 3) {
            customer.getDynamicObjectCollection("entry_linkman").add(row("linkman", linkmen[i],
                    "isdefault_linkman", linkmen[i + 1], "invalid", linkmen[i + 2]));
        }
        BusinessDataServiceHelper.save(customer);
        return customer;
    }

    @Test
    void defaultLinkmanOfACustomer() {
        // 701 is default but invalid, 702 is valid but not default, and 703 is a valid default, so
        // 703 is chosen.
        DynamicObject customer = customer(700L, 701L, true, true, 702L, false, false, 703L, true, false);
        // A row that carries only the id still gives 703, which is found through the saved
        // customer 700.
        assertEquals(703L, CustomerHelper.getLinkman(row("bd_customer", 700L)));
        assertEquals(703L, CustomerHelper.getLinkmanDym(customer).getPkValue());
        // Without a valid default the first valid one; with none valid, none.
        DynamicObject noDefault = customer(704L, 705L, true, true, 706L, false, false, 707L, false, false);
        assertEquals(706L, CustomerHelper.getLinkman(noDefault));
        assertEquals(706L, CustomerHelper.getLinkmanDym(noDefault).getPkValue());
        // The only linkman is invalid, so there is none.
        assertNull(CustomerHelper.getLinkman(customer(708L, 709L, true, true)));
        assertNull(CustomerHelper.getLinkmanDym(null));
    }

    @Test
    void addressOfACustomer() {
        // Customer 710 has an invalid default, a valid non-default and a valid default address;
        // 720 has only a non-default address; 740 has one valid address with an empty
        // detailaddress; 730 has none.
        BusinessDataServiceHelper.save(
                row("bd_address", 711L, "customerid", 710L, "invalid", true, "default", true, "detailaddress", "Old Road 1"),
                row("bd_address", 712L, "customerid", 710L, "invalid", false, "default", false, "detailaddress", "Side Road 2"),
                row("bd_address", 713L, "customerid", 710L, "invalid", false, "default", true, "detailaddress", "Main Road 3"),
                row("bd_address", 721L, "customerid", 720L, "invalid", false, "default", false, "detailaddress", "Side Road 4"),
                row("bd_address", 741L, "customerid", 740L, "invalid", false, "default", false, "detailaddress", ""));
        assertEquals("Main Road 3", CustomerHelper.getAddress(customer(710L)));
        assertEquals("Side Road 4", CustomerHelper.getAddress(customer(720L)));
        // With no address rows the result is an empty string, and bizpartner_address is not used.
        assertEquals("", CustomerHelper.getAddress(customer(730L)));
        // An address row with an empty detailaddress falls back to bizpartner_address.
        assertEquals("Partner Road 9", CustomerHelper.getAddress(customer(740L)));
    }

    @Test
    void receivingSettlingOrInvoicingCustomer() {
        // The invoicing customer passes every check. The held customer differs only by
        // blockedshipment, which fails the delivery role.
        DynamicObject invoicing = row("bd_customer", 751L, "status", "C", "enable", true, "invoicehold", false, "bizfunction", "1,2,3");
        DynamicObject held = row("bd_customer", 752L, "status", "C", "enable", true, "blockedshipment", true, "bizfunction", "1,2,3");
        BusinessDataServiceHelper.save(invoicing, held);
        DynamicObject customer = row("bd_customer", 750L, "bizfunction", "1,3", "invoicehold", false, "blockedshipment", false,
                "invoicecustomerid", invoicing, "delivercustomerid", held, "paymentcustomerid", invoicing);
        assertSame(invoicing, CustomerHelper.getCustomerValue(customer, "invoicecustomerid"));
        assertSame(invoicing, CustomerHelper.getCustomerValue(customer, "paymentcustomerid"));
        // A linked customer that fails its role falls back to the customer, checked by the same role.
        assertSame(customer, CustomerHelper.getCustomerValue(customer, "delivercustomerid"));
        // Changing bizfunction from "1,3" to "3" makes the fallback customer fail the delivery
        // role too, so the result is null.
        customer.set("bizfunction", "3");
        assertNull(CustomerHelper.getCustomerValue(customer, "delivercustomerid"));
        // A customer linked to itself that fails its role gives none.
        DynamicObject self = row("bd_customer", 753L, "status", "B", "enable", true, "bizfunction", "1");
        self.set("delivercustomerid", self);
        BusinessDataServiceHelper.save(self);
        assertNull(CustomerHelper.getCustomerValue(self, "delivercustomerid"));
    }
}
