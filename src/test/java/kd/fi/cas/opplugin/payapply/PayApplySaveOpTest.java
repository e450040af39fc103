/*
 * Drives PayApplySaveOp as the host does, through onPreparePropertys, each validator from
 * onAddValidators, then beginOperationTransaction, on bills built with HostExample.obj. The tests
 * cover the field keys requested, one message per registered validator over two broken bills and
 * none over a good one, the entryPkValue split check against rows seeded in t_cas_payinfoentry,
 * and the header flag and payee fields filled on save. save runs no validators, so only bills that
 * pass them go to the transaction.
 */
package kd.fi.cas.opplugin.payapply;

import static example.HostExample.obj;
import static example.HostExample.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.consts.DBRouteConst;

class PayApplySaveOpTest {

    /**
     * JUnit makes a new instance per test method, so option values set by save never reach another
     * test.
     */
    private final PayApplySaveOp op = new PayApplySaveOp();

    @Test
    void preparePropertysAddsPayInfoAndApplyEntryKeys() {
        PreparePropertysEventArgs args = new PreparePropertysEventArgs();
        op.onPreparePropertys(args);
        // Header keys stand bare while entry fields carry their entry prefix, the shape
        // EntityPropertyHelper.getEntryPropertys builds.
        assertTrue(args.getFieldKeys().containsAll(Arrays.asList("refundandrepay", "cas_payinfo.entry_quotation",
                "cas_payinfo.entry_accountname", "cas_payapplyentry.e_applyamount")));
    }

    @Test
    void validatorsRefuseEachBrokenRule() {
        // Breaks three header rules at once: 10000000000000 is 0.01 over the amount cap, the org
        // is sealed, and there is no application entry; its one payment-info row also points at
        // missing entry 9.
        DynamicObject noEntry = obj("payeeamount", new BigDecimal("10000000000000"), "org", obj("name", "总部", "issealed", true));
        noEntry.set("cas_payinfo", rows(obj("seq", 1, "entry_applyid", 9L)));
        DynamicObject quotation = obj("id", 7L, "billno", "BJ-1");
        // Its payee is frozen, and its two payment-info rows share quotation BJ-1, which counts as
        // one repeat.
        DynamicObject badEntry = obj("cas_payapplyentry", rows(obj("id", 1L, "seq", 1, "e_payee", obj("name", "乙", "isfreeze", true))));
        badEntry.set("cas_payinfo", rows(obj("entry_applyid", 1L, "entry_quotation", quotation), obj("entry_applyid", 1L, "entry_quotation", quotation)));
        List<AbstractValidator> validators = validate(noEntry, badEntry);
        // Seven registered validators, each expected to report exactly once across both bills, so
        // every rule is broken in one bill only.
        assertEquals(7, validators.size());
        StringBuilder messages = new StringBuilder();
        for (AbstractValidator validator : validators) {
            assertEquals(1, validator.getErrorMessages().size(), validator.getClass().getSimpleName());
            messages.append(validator.getErrorMessages());
        }
        assertTrue(messages.toString().contains("总部") && messages.toString().contains("BJ-1") && messages.toString().contains("乙"));
        for (AbstractValidator validator : validate(goodBill())) {
            assertEquals(0, validator.getErrorMessages().size(), validator.getClass().getSimpleName());
        }
    }

    @Test
    void splitPassesOnlyForEntryInStatusC() {
        // Entry 1 is in status C and entry 2 in status B, both under bill 1.
        DB.executeBatch(DBRouteConst.cas, "insert into t_cas_payinfoentry (fentryid, fid, fpaystatus) values (?, ?, ?)",
                Arrays.asList(new Object[]{1L, 1L, "C"}, new Object[]{2L, 1L, "B"}));
        // A pass is expected to stamp flastmodifytime on entry 1; an id with no seeded row, as 99
        // below, is expected to go through too.
        save(goodBill(), "1");
        assertNotNull(DB.query(DBRouteConst.cas, "select flastmodifytime from t_cas_payinfoentry where fentryid = ?",
                new Object[]{1L}, rs -> rs.next() ? rs.getTimestamp(1) : null));
        DynamicObject refused = goodBill();
        // The padded value is expected to resolve to entry 2 and be refused with this exact
        // message.
        KDBizException e = assertThrows(KDBizException.class, () -> save(refused, " 2 "));
        assertEquals("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。", e.getMessage());
        // The refused bill's refundandrepay stays unset, so the refusal has to come before the
        // header flag is written.
        assertNull(refused.get("refundandrepay"));
        save(goodBill(), "99");
    }

    @Test
    void saveFillsHeaderFlagAndLinkedPayInfoRows() {
        DynamicObject bill = goodBill();
        save(bill, null);
        assertTrue(bill.getBoolean("refundandrepay"));
        DynamicObject payInfo = bill.getDynamicObjectCollection("cas_payinfo").get(0);
        // Expected values come from the second application entry: payee id 12, name 甲, account
        // 6222, and the bank reference's name, which PayApplyHelper.fillPayeeBankData writes into
        // e_payeebankname.
        assertEquals(Arrays.asList(12L, "甲", "6222", "工商银行"), Arrays.asList(payInfo.get("entry_payeeid"),
                payInfo.get("entry_payeename"), payInfo.get("entry_payeeaccbanknum"), payInfo.get("entry_payeebankname")));
    }

    /** Two application entries, the second a refund; the payment-info row belongs to the second. */
    private static DynamicObject goodBill() {
        // The header amount equals 100 plus 200 and the org has no issealed value; the one
        // payment-info row links to the second entry, so its payee data is that entry's.
        DynamicObject bill = obj("payeeamount", new BigDecimal("300"), "org", obj("name", "总部"));
        bill.set("cas_payapplyentry", rows(obj("id", 1L, "seq", 1, "e_applyamount", new BigDecimal("100")),
                obj("id", 2L, "seq", 2, "e_applyamount", new BigDecimal("200"), "e_refundandrepay", true,
                        "e_payee", obj("id", 12L, "name", "甲"), "e_payeebank", obj("name", "工商银行"), "e_payeeaccbanknum", "6222")));
        bill.set("cas_payinfo", rows(obj("seq", 1, "entry_applyid", 2L)));
        return bill;
    }

    /**
     * All validators share one data-entity array; the validators are returned so callers read
     * messages per validator.
     */
    private List<AbstractValidator> validate(DynamicObject... bills) {
        AddValidatorsEventArgs args = new AddValidatorsEventArgs();
        op.onAddValidators(args);
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : args.getValidators()) {
            validator.setDataEntities(dataEntities);
            validator.validate();
        }
        return args.getValidators();
    }

    private void save(DynamicObject bill, String entryPkValue) {
        // A null value leaves the option as it was.
        if (entryPkValue != null) {
            op.getOption().setVariableValue("entryPkValue", entryPkValue);
        }
        op.beginOperationTransaction(new BeginOperationTransactionArgs(new DynamicObject[]{bill}));
    }
}
