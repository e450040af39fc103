/*
 * Fills payee data on payment application bills in memory: two methods set each application
 * entry's e_payeeid and e_payeename from its payee reference and e_payeebankname from its bank
 * reference, and fillPayee copies nine e_ payee fields onto each payment-info row whose
 * entry_applyid names an application entry of the same bill. fillPayee copies whatever the entry
 * holds at that moment, so it carries the filled id and names only when called after the other
 * two.
 */
package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 付款申请单收款人信息填充
 */
public class PayApplyHelper {

    /**
     * 申请分录与付款明细共有的收款人字段（申请分录前缀e_，付款明细前缀entry_）
     */
    private static final String[] PAYEE_FIELDS = {"payee", "payeeid", "payeename", "payeeaccbanknum", "payeebank",
            "payeebankname", "recinstitutioncode", "recinstitutionname", "accountname"};

    /**
     * 按收款人填充收款人内码和名称
     */
    public static void fillPayeeBaseData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("cas_payapplyentry")) {
                DynamicObject payee = entry.getDynamicObject("e_payee");
                // A missing payee leaves any id and name already on the entry untouched.
                if (payee != null) {
                    entry.set("e_payeeid", payee.getLong("id"));
                    entry.set("e_payeename", payee.getString("name"));
                }
            }
        }
    }

    /**
     * 按收款银行填充收款银行名称
     */
    public static void fillPayeeBankData(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("cas_payapplyentry")) {
                DynamicObject bank = entry.getDynamicObject("e_payeebank");
                if (bank != null) {
                    entry.set("e_payeebankname", bank.getString("name"));
                }
            }
        }
    }

    /**
     * 付款明细按entry_applyid从对应的申请分录复制收款人信息
     */
    public static void fillPayee(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Built per bill, so a payment-info row only matches its own bill's entries; a
            // repeated entry id keeps the last entry.
            Map<Long, DynamicObject> applyEntrys = new HashMap<>();
            for (DynamicObject entry : bill.getDynamicObjectCollection("cas_payapplyentry")) {
                applyEntrys.put(entry.getLong("id"), entry);
            }
            for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                DynamicObject entry = applyEntrys.get(payInfo.getLong("entry_applyid"));
                if (entry != null) {
                    for (String field : PAYEE_FIELDS) {
                        // Null values are copied too, overwriting the row's field; rows with no
                        // matching entry keep their own values.
                        payInfo.set("entry_" + field, entry.get("e_" + field));
                    }
                }
            }
        }
    }
}
