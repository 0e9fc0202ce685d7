/*
 * Computes contract entry pricing: the tax-exclusive and tax-inclusive unit prices, the discount,
 * net, tax and gross amounts, and their local-currency versions through an exchange rate.
 * setExChangeRate refreshes the header exchange rate when a currency, rate table or date changes.
 * setAmount reads that rate from the form model and writes one row's results back. getAmount does
 * similar arithmetic on a plain bill and row and returns the figures in a map without touching any
 * model. getHeadAmount and changeTotalAmount adjust the header totals, either by subtracting row
 * amounts or by adding the old-to-new difference from a change event.
 */
package kd.occ.ocfcmm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.util.StringUtils;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocfcmm.common.enums.DiscountTypeEnum;

public class AmountHelper {
    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    /**
     * Recomputes the header exchange rate while a field is changing. The model still holds the old
     * value, so the incoming value for propertyName replaces the one read from the model before
     * the lookup. Any other propertyName keeps all four values read from the model.
     */
    public static void setExChangeRate(IDataModel model,String propertyName,Object value) {
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            DynamicObject settleCurrency = (DynamicObject) model.getValue("settlecurrency");
            DynamicObject exRateTable = (DynamicObject) model.getValue("exratetable");
            Date bizTime = (Date) model.getValue("exratedate");
            switch (propertyName) {
                case "currency":
                    currency = (DynamicObject) value;
                    break;
                case "settlecurrency":
                    settleCurrency = (DynamicObject) value;
                    break;
                case "exratetable":
                    exRateTable = (DynamicObject) value;
                    break;
                case "exratedate":
                    bizTime = (Date) value;
                    break;
            }
            // When the settlement currency, rate table or date is missing, the rate is cleared. A
            // missing currency alone does not clear it, so the previous rate stays in that case.
            if (settleCurrency == null || exRateTable == null || bizTime == null) {
                model.setValue("exchangerate", null);
            }
            if (currency!=null&&settleCurrency != null && exRateTable != null && bizTime != null) {
                // The settlement currency is passed first and the currency second to
                // CurrencyHelper.getExChangeRate. The primary keys are cast to Long.
                model.setValue("exchangerate", CurrencyHelper.getExChangeRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime));
            }
    }
    /**
     * 设置金额相关字段
     * @param model
     * @param rowIndex
     */
    public static void setAmount(IDataModel model, int rowIndex) {
      //1、获取参数
        BigDecimal price = (BigDecimal)model.getValue("price",rowIndex);
        BigDecimal priceAndTax = (BigDecimal)model.getValue("priceandtax",rowIndex);
        BigDecimal qty = (BigDecimal)model.getValue("qty",rowIndex);
        BigDecimal taxrate = (BigDecimal)model.getValue("taxrate",rowIndex);
        // The tax rate is stored as a percentage and converted to a fraction, so 13 becomes 0.13.
        // A missing rate counts as zero, and then prices and amounts carry no tax.
        BigDecimal hundred = new BigDecimal(100);
        BigDecimal discountrate = BigDecimal.ZERO;
        if (taxrate!=null) {
            taxrate = taxrate.divide(hundred);
        }else {
        	taxrate = ZERO;
        }
        // istax is read from the header, not the row, and chooses the driving price. When it is
        // true, priceandtax is the input and price is derived. Otherwise price is the input and
        // priceandtax is derived.
        Boolean isTax = (Boolean)model.getValue("istax");
        BigDecimal discountAmount = ZERO; 
        BigDecimal amountAndTax = ZERO;
        BigDecimal taxamount = ZERO;
        BigDecimal amount = ZERO;
        // Without a settlement currency, every row amount is rounded to 10 places. Otherwise the
        // currency's amtprecision sets the scale.
        int amtprecision = 10;
        DynamicObject settleCurrency = (DynamicObject)model.getValue("settlecurrency");
        if(settleCurrency != null) {
        	 amtprecision = settleCurrency.getInt("amtprecision");
        }
        String discounttype = (String)model.getValue("discounttype",rowIndex);
        BigDecimal discountrate2 = (BigDecimal)model.getValue("discountrate",rowIndex);
        //2.根据三个税率对应的公式求出除税单价，单价，价税合计
        if(isTax) {
            //单价反算除税单价
            if (priceAndTax!=null) {
               // Example: priceandtax 113 at 13% gives price 113 / 1.13 = 100.
               price = priceAndTax.divide(ONE.add(taxrate),10, RoundingMode.HALF_UP);
            }
            // 折扣方式：按折扣比例折扣
            if (DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
                // The discount rate is a percentage, so 5 becomes 0.05.
                if (discountrate2!=null) {
                    discountrate = discountrate2.divide(hundred);
                }
                if (discountrate2!=null&&priceAndTax!=null) {
                    // Example: qty 2, priceandtax 113 and rate 5 give a discount of 2*113*0.05 =
                    // 11.3 and amountandtax of 226 - 11.3 = 214.7. If the rate or priceandtax is
                    // missing, both stay zero.
                    discountAmount = qty.multiply(priceAndTax).multiply(discountrate);
                    discountAmount = discountAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount);
                    amountAndTax =  amountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);    
                }
            // 折扣方式：按折扣金额折扣  
            }else if (DiscountTypeEnum.UNITDIS.getValue().equals(discounttype)) {
                // In unit-discount mode, discountrate holds a per-unit amount taken off the
                // tax-inclusive price. With qty 2, priceandtax 113 and discount 10, discountAmount
                // is 20 and amountAndTax is 2*(113-10) = 206.
                discountAmount = qty.multiply(discountrate2);
                discountAmount = discountAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                if (priceAndTax!=null) {
                    amountAndTax = qty.multiply(priceAndTax.subtract(discountrate2));
                }
                amountAndTax =  amountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);
            }else {           
                // With no discount type or an unrecognised one, the gross is qty times priceandtax
                // and the discount stays zero.
                if (priceAndTax!=null) {
                    amountAndTax = qty.multiply(priceAndTax);
                }
                amountAndTax =  amountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);        
            }
            // Tax is split out of the gross: 226 at 13% gives 226/1.13 = 200, times 0.13 = 26, so
            // amount is 200. Taking amount by subtraction keeps amount + taxamount equal to
            // amountandtax after rounding.
            taxamount = amountAndTax.divide(ONE.add(taxrate),10, RoundingMode.HALF_UP).multiply(taxrate);
            taxamount = taxamount.setScale(amtprecision, RoundingMode.HALF_UP);
            amount = amountAndTax.subtract(taxamount);
            amount = amount.setScale(amtprecision, RoundingMode.HALF_UP);
            // Only the derived unit price is written inside the beginInit/endInit bracket. The
            // amount fields below are set outside it.
            model.beginInit();
            model.setValue("price", price,rowIndex);
            model.endInit();       
        }else {
            // On the tax-exclusive path, priceandtax is derived without rounding, so price 100 at
            // 13% gives 113.
            priceAndTax = price.multiply(ONE.add(taxrate));
            // 折扣方式：按折扣比例折扣
           if (DiscountTypeEnum.DISRATE.getValue().equals(discounttype)) {
                // 折扣比例为空时不进行计算
                if (discountrate2!=null) {
                    discountrate = discountrate2.divide(hundred);
                    // The discount is measured on the tax-inclusive total, while amount is net of
                    // tax. With qty 2, price 100, 13% tax and 5%, the discount is 2*113*0.05 =
                    // 11.3 and amount is 2*100*0.95 = 190. With no rate, all of them stay zero.
                    discountAmount = qty.multiply(priceAndTax).multiply(discountrate);
                    discountAmount = discountAmount.setScale(amtprecision, RoundingMode.HALF_UP);
                    amount = qty.multiply(price).multiply(ONE.subtract(discountrate));
                    amount = amount.setScale(amtprecision, RoundingMode.HALF_UP);
                }
            // 折扣方式：按折扣金额折扣  
           } else if (DiscountTypeEnum.UNITDIS.getValue().equals(discounttype)) {      
               // The per-unit discount is grossed up by tax for discountAmount. With qty 2,
               // discount 10 and 13%, it is 22.6, while amount is 2*(100-10) = 180.
               discountAmount = qty.multiply(discountrate2).multiply(ONE.add(taxrate));
               discountAmount = discountAmount.setScale(amtprecision, RoundingMode.HALF_UP);
               amount = qty.multiply(price.subtract(discountrate2));
               amount = amount.setScale(amtprecision, RoundingMode.HALF_UP);
           } else {
                 amount = qty.multiply(price);
                 amount =  amount.setScale(amtprecision, RoundingMode.HALF_UP);        
           }
            // Here tax is added on top: amount 200 at 13% gives tax 26 and a gross of 226.
            taxamount = amount.multiply(taxrate);
            taxamount =  taxamount.setScale(amtprecision, RoundingMode.HALF_UP);
            amountAndTax = amount.add(taxamount);
            amountAndTax =  amountAndTax.setScale(amtprecision, RoundingMode.HALF_UP);
            model.beginInit();
            model.setValue("priceandtax", priceAndTax,rowIndex);
            model.endInit();
        }
        // 赋值
        model.setValue("discountamount", discountAmount, rowIndex);
        model.setValue("amountandtax", amountAndTax, rowIndex);
        model.setValue("taxamount", taxamount, rowIndex);
        model.setValue("amount", amount, rowIndex);    
        // 本位币取值
        DynamicObject currency = (DynamicObject) model.getValue("currency");       
        // Local-currency amounts use the currency's amtprecision, or 10 places if no currency is
        // set.
        int curamtprecision = 10;
        if (currency != null) {
           curamtprecision = currency.getInt("amtprecision");
        }
        // The rate is the header value kept up to date by setExChangeRate. Local tax is converted
        // on its own, and then the other local figure is derived from it, so local amount plus
        // local tax always equals the local gross.
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate");
        BigDecimal curtaxamount = taxamount.multiply(exchangerate);
        curtaxamount = curtaxamount.setScale(curamtprecision, RoundingMode.HALF_UP);
        BigDecimal curamountandtax = ZERO;
        BigDecimal curamount = ZERO;
        // The figure derived by difference follows the price basis. On the tax-inclusive path, the
        // gross is converted and local tax is subtracted: at rate 7, gross 226 and tax 26 give
        // curtaxamount 182, curamountandtax 1582 and curamount 1400. On the tax-exclusive path,
        // the amount is converted and local tax is added.
        if (isTax) {
            curamountandtax = amountAndTax.multiply(exchangerate);
            curamountandtax = curamountandtax.setScale(curamtprecision, RoundingMode.HALF_UP);
            curamount = curamountandtax.subtract(curtaxamount);
        } else {
            curamount = amount.multiply(exchangerate);
            curamount =  curamount.setScale(curamtprecision, RoundingMode.HALF_UP);
            curamountandtax = curamount.add(curtaxamount);
        }
        // 赋值
        model.setValue("curamountandtax", curamountandtax, rowIndex);
        model.setValue("curtaxamount", curtaxamount, rowIndex);
        model.setValue("curamount", curamount, rowIndex);
    }
    /**
     * 值计算核心
     * @param bill
     * @param entryRow
     * @return
     */
	public static Map<String, BigDecimal> getAmount(DynamicObject bill,DynamicObject entryRow) {     
	    // Returns null, not an empty map, when either argument is missing.
	    if (entryRow == null||bill==null) {
	        return null;
	    }
        //1、获取参数
        BigDecimal qty = entryRow.getBigDecimal("qty");
        BigDecimal price = entryRow.getBigDecimal("price");
        BigDecimal priceAndTax = entryRow.getBigDecimal("priceandtax");
        BigDecimal taxrate = entryRow.getBigDecimal("taxrate");
        String discounttype = entryRow.getString("discounttype");
        BigDecimal discountrate = entryRow.getBigDecimal("discountrate");
        boolean isTax = bill.getBoolean("istax");
        // 获取结算币、本位币及汇率
        Map<String, Object> currencyMap = CurrencyHelper.get4P(bill);
        DynamicObject settlecurrency = (DynamicObject)currencyMap.get("settlecurrency");        
        int amtprecision = settlecurrency == null ? 10 :  settlecurrency.getInt("amtprecision");
        int priceprecision = settlecurrency == null ? 10 :  settlecurrency.getInt("priceprecision");
        BigDecimal discountamount = BigDecimal.ZERO;        
        BigDecimal amountandtax = BigDecimal.ZERO;
        BigDecimal taxamount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        BigDecimal hundred = new BigDecimal(100);
        // Rounded to 10 places, HALF_UP.
        taxrate = taxrate == null? ZERO: taxrate.divide(hundred).setScale(10, RoundingMode.HALF_UP);
        //2.根据含税标识及折扣方式计算价格和金额
        if(qty != null&&qty.compareTo(BigDecimal.ZERO) != 0) {
           // The discount branches need a non-zero rate and a discount type that is neither empty
           // nor the literal "NULL". Type "A" treats discountrate as a percentage and "B" as a
           // per-unit amount. Any other type leaves every amount zero, while the prices are still
           // derived.
           if (discountrate != null&&!StringUtils.isEmpty(discounttype)&& !discounttype.equals("NULL")&& discountrate.compareTo(BigDecimal.ZERO) != 0) {
               // The tax-inclusive path runs only when priceandtax is non-zero. Otherwise a
               // non-zero price is used, even on a tax-inclusive bill.
               if (isTax && priceAndTax != null&&priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
                   price = priceAndTax.divide(ONE.add(taxrate), priceprecision, RoundingMode.HALF_UP);
                   if ("A".equals(discounttype)) {
                       discountrate = discountrate.divide(hundred).setScale(10, RoundingMode.HALF_UP);
                       // Example for "A" with qty 2, priceandtax 113, rate 5 and amtprecision 2:
                       // discount 11.30, amountandtax 214.70, tax 214.70/1.13*0.13 = 24.70, amount
                       // 190.00.
                       discountamount = qty.multiply(priceAndTax).multiply(discountrate).setScale(amtprecision,RoundingMode.HALF_UP);
                       amountandtax = qty.multiply(priceAndTax).subtract(discountamount).setScale(amtprecision,RoundingMode.HALF_UP);
                   } else if ("B".equals(discounttype)) {
                       discountamount = qty.multiply(discountrate).setScale(amtprecision,RoundingMode.HALF_UP);
                       amountandtax =  qty.multiply(priceAndTax.subtract(discountrate)).setScale(amtprecision,RoundingMode.HALF_UP);
                   }
                   taxamount = amountandtax.divide(ONE.add(taxrate),10, RoundingMode.HALF_UP).multiply(taxrate).setScale(amtprecision,RoundingMode.HALF_UP);
                   amount = amountandtax.subtract(taxamount).setScale(amtprecision,RoundingMode.HALF_UP);                
               } else if (price != null&&price.compareTo(BigDecimal.ZERO) != 0) {
                   priceAndTax = price.multiply(ONE.add(taxrate)).setScale(priceprecision,RoundingMode.HALF_UP);
                   if ("A".equals(discounttype)) {
                       discountrate = discountrate.divide(hundred,10, RoundingMode.HALF_UP);
                       discountamount = qty.multiply(priceAndTax).multiply(discountrate).setScale(amtprecision,RoundingMode.HALF_UP);
                       // The discount is taken on the rounded priceandtax, while amount applies (1
                       // - rate) to the untaxed price.
                       amount = qty.multiply(price).multiply(ONE.subtract(discountrate)).setScale(amtprecision,RoundingMode.HALF_UP);
                   } else if ("B".equals(discounttype)) {
                       discountamount = qty.multiply(discountrate).setScale(amtprecision,RoundingMode.HALF_UP);
                       amount =  qty.multiply(price.subtract(discountrate)).setScale(amtprecision,RoundingMode.HALF_UP);
                   }
                   taxamount = amount.multiply(taxrate).setScale(amtprecision,RoundingMode.HALF_UP);
                   amountandtax = amount.add(taxamount).setScale(amtprecision,RoundingMode.HALF_UP);
               }
           }else if (isTax && priceAndTax != null&&priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
                // Without a discount, qty 3, priceandtax 113 and 13% give price 100, amountandtax
                // 339, tax 39 and amount 300.
                price = priceAndTax.divide(ONE.add(taxrate),priceprecision,RoundingMode.HALF_UP);
                amountandtax = qty.multiply(priceAndTax).setScale(amtprecision,RoundingMode.HALF_UP);
                taxamount = amountandtax.divide(ONE.add(taxrate),10, RoundingMode.HALF_UP).multiply(taxrate).setScale(amtprecision,RoundingMode.HALF_UP);
                amount = amountandtax.subtract(taxamount).setScale(amtprecision,RoundingMode.HALF_UP);
           } else if (price != null&&price.compareTo(BigDecimal.ZERO) != 0) {
               // If price and priceandtax are both zero or null, no branch runs and the amounts
               // stay zero.
               priceAndTax = price.multiply(ONE.add(taxrate)).setScale(priceprecision,RoundingMode.HALF_UP);
               amount =  qty.multiply(price).setScale(amtprecision,RoundingMode.HALF_UP);
               taxamount = amount.multiply(taxrate).setScale(amtprecision,RoundingMode.HALF_UP);
               amountandtax =  amount.add(taxamount).setScale(amtprecision,RoundingMode.HALF_UP);
           }
        }
        BigDecimal exchangerate = (BigDecimal)currencyMap.get("exchangerate");
        DynamicObject currency = (DynamicObject)currencyMap.get("currency");
        // Local-currency entries are added only for a non-zero rate; otherwise the map has no cur*
        // keys. Each local figure is converted and rounded separately here, unlike in setAmount.
        if (exchangerate != null && exchangerate.compareTo(BigDecimal.ZERO) != 0) {
            int curamtprecision = currency.getInt("amtprecision");
            BigDecimal curamount = amount.multiply(exchangerate).setScale(curamtprecision,RoundingMode.HALF_UP);
            map.put("curamount", curamount);
            BigDecimal curtaxamount = taxamount.multiply(exchangerate).setScale(curamtprecision,RoundingMode.HALF_UP);
            map.put("curtaxamount", curtaxamount);
            BigDecimal curamountandtax = amountandtax.multiply(exchangerate).setScale(curamtprecision,RoundingMode.HALF_UP);
            map.put("curamountandtax", curamountandtax);
        }
        // price and priceandtax can be null when the row had none and no branch derived them.
        map.put("price", price);
        map.put("priceandtax", priceAndTax);
        map.put("discountamount", discountamount);
        map.put("amount", amount);
        map.put("taxamount", taxamount);
        map.put("amountandtax", amountandtax);
        return map;
	}   
    /**
     * 获取合同总金额
     * @param bill
     * @param rowIndexs
     * @param sign
     * @return
     */
    public static Map<String, BigDecimal> getHeadAmount(DynamicObject bill, int[] rowIndexs, BigDecimal sign) {
        // 获取头部值，后续累计变更
        BigDecimal totataxamount = bill.getBigDecimal("totaltaxamount");
        BigDecimal totalamount = bill.getBigDecimal("totalamount");
        BigDecimal totalallamount = bill.getBigDecimal("totalallamount");
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        // Rows are taken by position in billentry, and their amounts times sign are subtracted
        // from the header totals. With totalamount 500 and a row amount of 200, sign 1 gives 300
        // and sign -1 gives 700. The totals are returned in a map, and the bill itself is not
        // changed.
        for (int rowIndex : rowIndexs) {
            DynamicObject entryRow = entrys.get(rowIndex);
            BigDecimal taxamount1 = entryRow.getBigDecimal("taxamount");
            BigDecimal amount1 = entryRow.getBigDecimal("amount");
            BigDecimal amountandtax1 = entryRow.getBigDecimal("amountandtax");
            // The total read from "totaltaxamount" is returned under that same key.
            totataxamount = totataxamount.subtract(taxamount1.multiply(sign));
            totalamount = totalamount.subtract(amount1.multiply(sign));
            totalallamount = totalallamount.subtract(amountandtax1.multiply(sign));
        }
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>();
        map.put("totalamount", totalamount);
        map.put("totalallamount", totalallamount);
        map.put("totaltaxamount", totataxamount);
        return map;
    }
    /**
     * 变更合同总金额
     * @param changeData
     * @param model
     * @param key
     */
    public static void changeTotalAmount(ChangeData changeData, IDataModel model, String key) {
        // Adds a changed field's old-to-new difference to the header field key. A row amount going
        // from 200 to 250 raises a total of 500 to 550.
        BigDecimal newbalance = getBalance(changeData);
        BigDecimal balance = (BigDecimal) model.getValue(key);
        balance = balance.add(newbalance);
        model.setValue(key, balance);
    }
    /**
     * 取值差
     * @param changeData
     * @return
     */
    public static BigDecimal getBalance(ChangeData changeData) {
        // A missing old or new value counts as zero. A value newly filled as 80 gives +80, and a
        // cleared 80 gives -80. Both values are cast to BigDecimal.
        BigDecimal newValue = BigDecimal.ZERO;
        BigDecimal oldValue = BigDecimal.ZERO;
        if (changeData.getNewValue() != null) {
            newValue = (BigDecimal) changeData.getNewValue();
        }
        if (changeData.getOldValue() != null) {
            oldValue = (BigDecimal) changeData.getOldValue();
        }
        return newValue.subtract(oldValue);
    }
}
