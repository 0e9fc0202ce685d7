/*
 * Runs the contract helpers once from end to end against in-memory business data and a local
 * electronic-signature server, and prints each result. Reference rows (currencies, a USD-to-CNY
 * rate, units and a box-to-piece conversion) are saved through BusinessDataServiceHelper first,
 * because the helpers find them by id. The contract is then wrapped in a BillDataModel, and its
 * exchange rate is set before the per-row amounts that use it. Later steps read app parameters and
 * a customer's linkman and address, and then run upload, sign link and download against the
 * server, which the finally block stops even when a call throws.
 */
package example;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import esign.ElecSignServer;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.entity.property.OrgProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocfcmm.business.helper.AmountHelper;
import kd.occ.ocfcmm.business.helper.AppParameterHelper;
import kd.occ.ocfcmm.business.helper.BillQtyAndUnitHelper;
import kd.occ.ocfcmm.business.helper.CustomerHelper;
import kd.occ.ocfcmm.business.helper.ElecSignHelper;

/**
 * 示例：以宿主替身中的一份合同调用合同助手，并与电子签章替身完成一次签章往返
 */
public class ContractExample {

    public static void main(String[] args) throws Exception {
        // 币别、汇率表、汇率：1 USD = 7.1 CNY
        DynamicObject cny = row("bd_currency", 1L, "amtprecision", 2);
        DynamicObject usd = row("bd_currency", 2L, "amtprecision", 2);
        DynamicObject rateTable = row("bd_exratetable", 10L);
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The rate is linked to the table, source and target currencies by their ids (10, 2 and
        // 1), not by the row objects. Its effective date falls before the rate date passed to
        // setExChangeRate below.
        BusinessDataServiceHelper.save(row("bd_exrate", 11L, "exratetable", 10L, "srccurrency", 2L, "tarcurrency", 1L,
                "rate", new BigDecimal("7.1"), "effectdate", day.parse("2026-01-01")));
        // 物料与单位：1 箱 = 12 个
        DynamicObject piece = row("bd_measureunits", 200L, "precision", 0, "precisionaccount", "1");
        // The box keeps two decimals and the piece keeps none; precisionaccount "1" maps to
        // half-up rounding in PrecisionAccountEnum.
        DynamicObject box = row("bd_measureunits", 201L, "precision", 2, "precisionaccount", "1");
        // Material 100 carries unitconvertdir "C", which the unit tests use for quantities that
        // convert in both directions.
        DynamicObject material = row("bd_material", 100L, "unitconvertdir", "C");
        // Stores a single conversion direction, box to piece, at 12/1. Asking for piece to box
        // therefore finds no row and, as the unit tests show, yields 0.
        BusinessDataServiceHelper.save(row("bd_muconv", 101L, "material", 100L, "srcunit", 201L, "desunit", 200L,
                "numerator", 12, "denominator", 1));

        // 合同：含税，两行分录
        DynamicObject contract = row("ocfcmm_contract", 1001L, "billno", "HT-0001", "istax", true,
                "settlecurrency", usd, "currency", cny, "exratetable", rateTable);
        // First entry: 2 × 113 with 13% tax and a 10% rate discount gives price 100, discount
        // 22.6, 203.4 with tax, 180 net and 23.4 tax. At 7.1 that becomes 1444.14 in local
        // currency.
        contract.getDynamicObjectCollection("billentry").add(row("entry", 1L, "qty", new BigDecimal("2"),
                "priceandtax", new BigDecimal("113"), "taxrate", new BigDecimal("13"), "discounttype", "A",
                "discountrate", new BigDecimal("10")));
        // Second entry, with no discount type: 5 × 56.5 gives 282.5 with tax, which is 250 net
        // plus 32.5 tax, or 2005.75 in local currency.
        contract.getDynamicObjectCollection("billentry").add(row("entry", 2L, "qty", new BigDecimal("5"),
                "priceandtax", new BigDecimal("56.5"), "taxrate", new BigDecimal("13")));
        // Row indices passed to AmountHelper below refer to positions in the billentry collection
        // named here.
        BillDataModel model = new BillDataModel(contract, "billentry");
        // The rate date is passed as the edited field together with its value. Settlement is in
        // USD and local currency is CNY, so the rate comes from the table: 7.1. This call runs
        // before the amount loop because each row's local amounts are multiplied by this rate.
        AmountHelper.setExChangeRate(model, "exratedate", day.parse("2026-12-16"));
        System.out.println("exchange rate USD -> CNY: " + model.getValue("exchangerate"));
        // The bound of 2 matches the two entries added above.
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            AmountHelper.setAmount(model, rowIndex);
            DynamicObject entry = contract.getDynamicObjectCollection("billentry").get(rowIndex);
            System.out.println("row " + rowIndex + ": price " + entry.get("price") + ", amount " + entry.get("amount")
                    + ", tax " + entry.get("taxamount") + ", with tax " + entry.get("amountandtax")
                    + ", discount " + entry.get("discountamount") + ", local " + entry.get("curamountandtax"));
        }
        // The rate is 12, so 5 boxes convert to 60 pieces, rounded to the piece's zero decimals.
        System.out.println("unit rate box -> piece: " + BillQtyAndUnitHelper.getUnitRateConv(100L, 201L, 200L)
                + "; 5 boxes = " + BillQtyAndUnitHelper.getDesQtyConv(material, box, new BigDecimal("5"), piece) + " pieces");

        // 合同的初始状态来自合同模块的参数
        MainEntityType contractType = new MainEntityType("ocfcmm_contract");
        // The org property carries number "01", the same org under which the parameters are stored
        // below.
        contractType.addField(new OrgProp("org", "01"));
        // Review and signing are switched on and archiving is off; getContStatus derives the
        // initial statuses from these switches.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("activereview", true);
        parameters.put("activesign", true);
        parameters.put("activearchive", false);
        // Stores the switches under org "01" and id 1, the same id later passed to getContStatus.
        SystemParamServiceHelper.putAppParameters("160O537NL6JE", "01", 1L, parameters);
        System.out.println("initial statuses: " + AppParameterHelper.getContStatus(contractType, 1L));

        // 客户、联系人与地址
        DynamicObject customer = row("bd_customer", 300L, "bizpartner_address", "");
        // Linkman 301 is not the default and 302 is a valid default, so under the rule the
        // customer tests check, getLinkman picks 302.
        customer.getDynamicObjectCollection("entry_linkman").add(row("linkman", 301L, "isdefault_linkman", false, "invalid", false));
        customer.getDynamicObjectCollection("entry_linkman").add(row("linkman", 302L, "isdefault_linkman", true, "invalid", false));
        // The customer is saved so that it can be found by id. Address 310 points to it through
        // customerid 300 and is valid and default, so its detailaddress is the address returned.
        BusinessDataServiceHelper.save(customer, row("bd_address", 310L, "customerid", 300L, "invalid", false,
                "default", true, "detailaddress", "No. 1 Harbour Road"));
        System.out.println("customer linkman: " + CustomerHelper.getLinkman(customer) + "; address: " + CustomerHelper.getAddress(customer));

        // 电子签章：签约双方、合同文件，以及本机上的电子签章替身
        String kdAppId = "example-app";
        String uuid = "example-uuid-0001";
        // Starts the signature server with port argument 0 and path /contractDev, and registers
        // kdAppId with its uuid. The address the server actually uses is read back through
        // getBaseUrl.
        ElecSignServer server = ElecSignServer.start(0, "/contractDev", Collections.singletonMap(kdAppId, uuid));
        // elecsign.dev.url is set only after start returns, because the server's address is not
        // known until then; it is set before the first ElecSignHelper call.
        System.setProperty("elecsign.dev.url", server.getBaseUrl());
        System.setProperty("env.type", "test");
        RequestContext.get().setClientFullContextPath("http://127.0.0.1/ierp");
        RequestContext.get().setAccountId("1");
        // Saves both signing parties. Party A is a contractsubject whose org firm name matches the
        // first name passed to uploadContract and getSignUrl, and it carries the app id and uuid
        // registered with the server. Party B is a companyauth whose partner name matches the
        // second name. Both are authed and enabled and have status "C", the StatusEnum.AUDIT code.
        BusinessDataServiceHelper.save(
                row("contractsubject", 400L, "companyid", "A-001", "kdappid", kdAppId, "uuid", uuid,
                        "fiorg", row("bos_org", 401L, "ffirmname", "Party A Ltd"),
                        "isauthed", true, "resultcode", "1", "enable", true, "status", "C"),
                row("companyauth", 410L, "companyid", "B-001", "kdappid", "example-app-b",
                        "bizpartner", row("bd_bizpartner", 411L, "name", "Party B Ltd"),
                        "isauthed", true, "resultcode", "1", "enable", true, "status", "C"));
        // Stores the contract bytes in the attachment file service. The returned id becomes the
        // attachment's url, which ties the signattachment entry to the stored file.
        String fileId = FileServiceFactory.getAttachmentFileService().upload("conm/HT-0001.doc",
                new ByteArrayInputStream("contract HT-0001".getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> file = new HashMap<>();
        file.put("uid", "contract-file-1");
        file.put("name", "HT-0001.doc");
        file.put("url", fileId);
        // Attaches the file to contract "1001", the string form of the contract id. The same
        // "1001" is passed to uploadContract and downloadSignFile and used to filter
        // bos_attachment below.
        AttachmentServiceHelper.upload("ocfcmm_contract", "1001", "signattachment", Collections.singletonList(file));
        try {
            print("upload", ElecSignHelper.uploadContract("Party A Ltd", "Party B Ltd", "HT-0001", "1001"));
            print("sign link", ElecSignHelper.getSignUrl("Party A Ltd", "Party B Ltd", "HT-0001", "partb"));
            print("download", ElecSignHelper.downloadSignFile(kdAppId, uuid, "ocfcmm_contract", "1001", "HT-0001", "HT-0001 signed"));
            // Lists every attachment recorded for bill 1001, so the output shows the uploaded file
            // and any file the download step stored.
            for (DynamicObject attachment : BusinessDataServiceHelper.load("bos_attachment", "fattachmentname",
                    new QFilter("finterid", "=", "1001").toArray())) {
                System.out.println("sign attachment: " + attachment.getString("fattachmentname"));
            }
        } finally {
            // Stops the server whether or not a signing call threw, so no listener outlives main.
            server.stop();
        }
    }

    private static void print(String step, kd.occ.ocfcmm.business.pojo.ElecHttpResult result) {
        // The data part is printed only when it is non-null.
        System.out.println(step + ": code " + result.getCode() + ", " + result.getMsg()
                + (result.getData() == null ? "" : ", " + result.getData()));
    }

    /**
     * fieldsAndValues alternates field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException at i + 1, and a non-String name throws ClassCastException. id
     * is set first, so a pair named "id" overwrites it.
     */
    private static DynamicObject row(String entityName, Object id, Object... fieldsAndValues) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return row;
    }
}
