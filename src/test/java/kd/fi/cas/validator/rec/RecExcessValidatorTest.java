/*
 * Runs RecExcessValidator on receipts built in memory against source receipts stored with
 * SaveServiceHelper, covering the sum over one source, a virtual refund against one source row, a
 * currency mismatch, and two system properties that relax the check. Every receipt and source is
 * in currency 1 unless a test changes it.
 */
package kd.fi.cas.validator.rec;

import static example.HostExample.obj;
import static example.HostExample.rows;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RecExcessValidatorTest {

    @AfterEach
    void clearParams() {
        // Cleared after each test so a relaxing property never leaks into the next.
        System.clearProperty("rec_excess_exclude_billstatus");
        System.clearProperty("rec_excess_skip_rec_to_rec");
    }

    @Test
    void receiptsFromOneSourceMayNotExceedIt() {
        saveSource(100L, "1000");
        // 600 plus 400 equals the 1000 source and passes; 600 plus 500 is 1100, and each receipt
        // gets its own message.
        assertEquals(emptyList(), validate(receipt(101L, 100L, "600"), receipt(102L, 100L, "400")));
        List<String> messages = validate(receipt(103L, 100L, "600"), receipt(104L, 100L, "500"));
        assertEquals(2, messages.size());
        // Either order is accepted because the receipt numbers are joined from a set.
        assertTrue(messages.get(0).matches(".*SK-10[34]，SK-10[34].*1100.*SK-100.*1000.*"), messages.get(0));
        DynamicObject stored = receipt(105L, 100L, "300");
        stored.set("billstatus", "A");
        SaveServiceHelper.save("cas_recbill", new DynamicObject[]{stored});
        // 800 alone is under 1000, yet one message is expected, because stored receipt 105 in
        // status A adds its 300 to make 1100.
        assertEquals(1, validate(receipt(106L, 100L, "800")).size());
        System.setProperty("rec_excess_exclude_billstatus", " A, ,B ");
        // With status A listed, padded and beside an empty item, the stored receipt is expected to
        // drop out so 800 passes.
        assertEquals(emptyList(), validate(receipt(106L, 100L, "800")));
    }

    @Test
    void virtualRefundMayNotExceedItsSourceEntry() {
        saveSource(200L, "1000", obj("id", 201L, "seq", 1, "e_actamt", new BigDecimal("600")),
                obj("id", 202L, "seq", 2, "e_actamt", new BigDecimal("400")));
        // Source id 0 matches nothing; the refund ties to source row 202 through
        // e_sourcebillentryid, and the message compares 450 with that row's 400.
        DynamicObject refund = receipt(203L, 0L, "450");
        refund.set("isvirtual", true);
        refund.set("entry", rows(obj("e_sourcebillentryid", 202L)));
        assertEquals(singletonList("收款单“SK-203”收款金额（450）超过源单“SK-200”第“2”行分录的实收金额（400），请检查。"), validate(refund));
    }

    @Test
    void receiptInAnotherCurrencyThanItsSource() {
        saveSource(300L, "1000");
        DynamicObject receipt = receipt(301L, 300L, "100");
        receipt.set("currency", obj("id", 2L));
        // 100 is within 1000, so the only message is about currency.
        assertEquals(singletonList("收款单的收款币种不等于源单“SK-300”收款币种，请检查。"), validate(receipt));
    }

    @Test
    void skipParameterExemptsReceiptsDrawnFromReceipts() {
        saveSource(400L, "100");
        assertEquals(1, validate(receipt(401L, 400L, "500")).size());
        // Padded and upper-case, TRUE is still expected to switch the check off for receipts drawn
        // from receipts.
        System.setProperty("rec_excess_skip_rec_to_rec", " TRUE ");
        assertEquals(emptyList(), validate(receipt(401L, 400L, "500")));
    }

    private static void saveSource(long id, String amount, DynamicObject... entries) {
        SaveServiceHelper.save("cas_recbill", new DynamicObject[]{obj("id", id, "billno", "SK-" + id,
                "currency", obj("id", 1L), "actrecamt", new BigDecimal(amount), "entry", rows(entries))});
    }

    /** A receipt drawn from the receipt sourceId, in the source's currency. */
    private static DynamicObject receipt(long id, long sourceId, String amount) {
        return obj("id", id, "billno", "SK-" + id, "sourcebilltype", "cas_recbill", "sourcebillid", sourceId,
                "currency", obj("id", 1L), "actrecamt", new BigDecimal(amount), "billstatus", "C");
    }

    /**
     * A fresh validator per call keeps earlier messages out of the result.
     */
    private static List<String> validate(DynamicObject... receipts) {
        RecExcessValidator validator = new RecExcessValidator();
        validator.setDataEntities(Arrays.stream(receipts).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new));
        validator.validate();
        return validator.getErrorMessages();
    }
}
