/*
 * Sets each bill's refundandrepay to true when at least one cas_payapplyentry row has
 * e_refundandrepay, else false, including for a bill with no rows.
 */
package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 退款退票
 */
public class RefundHelper {

    /**
     * 任一申请分录为退款退票时，表头标记为退款退票
     */
    public static void initHeadRefundAndRepay(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("refundandrepay", bill.getDynamicObjectCollection("cas_payapplyentry").stream()
                    .anyMatch(entry -> entry.getBoolean("e_refundandrepay")));
        }
    }
}
