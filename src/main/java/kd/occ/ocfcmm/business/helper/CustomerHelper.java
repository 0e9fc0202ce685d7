/*
 * Picks contact, address and role partner data for a customer object. The two linkman methods
 * apply the same rule, a valid default entry first and otherwise the first valid entry: one works
 * on a copy loaded from cache, the other on the object passed in. getAddress queries the address
 * base data. getCustomerValue decides which customer acts as invoice, delivery or payment partner,
 * and falls back to the customer itself.
 */
package kd.occ.ocfcmm.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class CustomerHelper {
    public static Long getLinkman(DynamicObject customer) {
        // Reloads the customer from cache by pk, so the entry_linkman rows come from the cached
        // record rather than the passed object; customer must not be null.
        DynamicObject loadedCustomer = BusinessDataServiceHelper.loadSingleFromCache(customer.getPkValue(), "bd_customer");
        DynamicObjectCollection linkmans = loadedCustomer.getDynamicObjectCollection("entry_linkman");
        Long customerLinkmanId = null;
        for(DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            // A valid default returns at once; otherwise the first valid entry seen is kept. Null
            // comes back when every entry is invalid or there are none.
            if(isDefault && !invalid) return (Long)linkman.getPkValue();
            if(customerLinkmanId == null && !invalid) customerLinkmanId = (Long)linkman.getPkValue();
        }
        return customerLinkmanId;
    }

    public static DynamicObject getLinkmanDym(DynamicObject customer) {
        if(customer == null) return null;
        // Reads only the entry_linkman rows already held by the passed object, with no reload.
        DynamicObjectCollection linkmans = customer.getDynamicObjectCollection("entry_linkman");
        DynamicObject customerLinkman = null;
        for(DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if(isDefault && !invalid) return linkman;
            if(customerLinkman == null && !invalid) customerLinkman = linkman;
        }
        return customerLinkman;
    }

    public static String getAddress(DynamicObject customer) {
        QFilter customerFilter = new QFilter("customerid","in", customer.getPkValue().toString());
        QFilter validFilter = new QFilter("invalid","=","0");
        // Addresses of this customer that are not marked invalid, read from cache.
        Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper.loadFromCache("bd_address", new QFilter[]{customerFilter.and(validFilter)});
        if (bd_address.size() <= 0) {
            return "";
        } else {
            String validAddress = "";
            for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
                DynamicObject add = entry.getValue();
                boolean isDefault = add.getBoolean("default");
                if (isDefault) {
                   return add.getString("detailaddress");
                }
                // Keeps the first address, in map iteration order, whose detail is not an empty
                // string, as the fallback for when no address is flagged default.
                if("".equalsIgnoreCase(validAddress)) {
                    validAddress = add.getString("detailaddress");
                }
            }
            // When no usable detail address is found, falls back to the customer's own
            // bizpartner_address field.
            return "".equalsIgnoreCase(validAddress) ? customer.getString("bizpartner_address") : validAddress;
        }
    }

    /**
     * 根据收货单位/结算单位/收票单位获取可用的客户信息
     * @param customer 客户信息
     * @param otherCustomer 收货单位/结算单位/收票单位标识
     * @return 可用的客户信息
     */
    public static DynamicObject getCustomerValue(DynamicObject customer, String otherCustomer) {

        if(customer == null) return null;

        // otherCustomer names a field of this customer that points at another customer record.
        // That record is used only if it loads with status C and enable 1, plus, for each role,
        // the role's hold flag at 0 and a bizfunction containing the role's digit.
        DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
        if (dynamicObject != null) {
            QFilter id = new QFilter("id","=",dynamicObject.getPkValue());
            QFilter status = new QFilter("status","=","C");
            QFilter enable = new QFilter("enable","=","1");
            id= id.and(status.and(enable));
            switch (otherCustomer) {
                case "invoicecustomerid":
                     QFilter invoicehold = new QFilter("invoicehold","=","0");
                     // like with %2% is a substring match, so any bizfunction text containing 2
                     // passes; the fallback below applies the same digit test with contains.
                     QFilter bizfunction = new QFilter("bizfunction","like","%" + 2 + "%");
                     id = id.and(invoicehold).and(bizfunction);
                    break;
                case "delivercustomerid":
                    QFilter purchasehold = new QFilter("blockedshipment","=","0");
                    QFilter bizfunction1 = new QFilter("bizfunction","like","%" + 1 + "%");
                    id = id.and(purchasehold).and(bizfunction1);
                    break;
                case "paymentcustomerid":
                    QFilter bizfunction2 = new QFilter("bizfunction","like","%" + 3 + "%");
                    id = id.and(bizfunction2);
                    break;
                // An unknown otherCustomer name adds no role filter, so only the status and enable
                // conditions apply.
                default:
            }

            DynamicObject otCustomer = BusinessDataServiceHelper.loadSingleFromCache("bd_customer",new QFilter[]{id});

            if (otCustomer != null) {
                return otCustomer;
            } else {
                // 避免构成循环引用
                if (((long) customer.getPkValue()) == ((long) dynamicObject.getPkValue())) return null;
            }
        }

        // Fallback: the customer itself serves when it passes the role's hold and bizfunction
        // checks in memory, and status and enable are not checked here. Example: a customer with
        // bizfunction 13 qualifies as delivery and payment partner, but gets null for
        // invoicecustomerid.
        String bizfunction = customer.getString("bizfunction");
        if(StringUtils.isBlank(bizfunction)) return null;
        switch (otherCustomer) {
            case "invoicecustomerid":
                if(customer.getBoolean("invoicehold") || !bizfunction.contains("2")) return null;
                break;
            case "delivercustomerid":
                if(customer.getBoolean("blockedshipment") || !bizfunction.contains("1")) return null;
                break;
            case "paymentcustomerid":
                if(!bizfunction.contains("3")) return null;
                break;
            default:
        }

        return customer;
    }
}
