/*
 * Does the host platform's part for the two plug-ins, with sample bills, and prints what each step
 * gives. The first program argument, when given, is the payment-info entry id of a split
 * (`entryPkValue`): 1001 is still in pay status 'C', 1002 is not.
 */
package example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.opplugin.payapply.PayApplySaveOp;
import kd.fi.cas.validator.rec.RecExcessValidator;

public class HostExample {

    public static void main(String[] args) {
        // The payment-application part returns early or catches its own refusal, so the receipt
        // check still runs after a failed save.
        savePayApply(args.length > 0 ? args[0] : null);
        checkReceipts();
    }

    private static void savePayApply(String entryPkValue) {
        System.out.println("== payment application save ==");
        // Seeds the two payment-info entry rows on the cas route, both under bill id 1, so the ids
        // the first argument can name exist with a pay status before the operation runs.
        DB.executeBatch(DBRouteConst.cas, "insert into t_cas_payinfoentry (fentryid, fid, fpaystatus) values (?, ?, ?)",
                Arrays.asList(new Object[]{1001L, 1L, "C"}, new Object[]{1002L, 1L, "D"}));
        DynamicObject bank = obj("id", 21L, "name", "工商银行");
        // The header amount 300 equals the entries' 100 plus 200, and the org is not sealed, so
        // the amount and org rules pass.
        DynamicObject bill = obj("id", 1L, "billno", "FKSQ-001", "payeeamount", new BigDecimal("300"),
                "org", obj("id", 1L, "name", "总部", "issealed", false));
        // Only the second entry carries e_refundandrepay, which is enough for
        // RefundHelper.initHeadRefundAndRepay to mark the header, since one flagged row suffices.
        bill.set("cas_payapplyentry", rows(
                obj("id", 101L, "seq", 1, "e_payee", obj("id", 11L, "name", "供应商甲"), "e_payeebank", bank,
                        "e_payeeaccbanknum", "6222000011112222", "e_applyamount", new BigDecimal("100")),
                obj("id", 102L, "seq", 2, "e_payee", obj("id", 12L, "name", "供应商乙"), "e_payeebank", bank,
                        "e_payeeaccbanknum", "6222000033334444", "e_applyamount", new BigDecimal("200"), "e_refundandrepay", true)));
        // Each payment-info row names an application entry id through entry_applyid, the link
        // PayApplyEntryValidator and PayApplyHelper.fillPayee both match on; the row ids 1001 and
        // 1002 are the seeded entry ids.
        bill.set("cas_payinfo", rows(obj("id", 1001L, "seq", 1, "entry_applyid", 101L),
                obj("id", 1002L, "seq", 2, "entry_applyid", 102L)));

        PayApplySaveOp op = new PayApplySaveOp();
        OperateOption option = new OperateOption();
        if (entryPkValue != null) {
            option.setVariableValue("entryPkValue", entryPkValue);
        }
        op.setOption(option);
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        op.onPreparePropertys(prepareArgs);
        System.out.println("loaded fields: " + prepareArgs.getFieldKeys());
        // Validators run before the transaction, and any message stops the save without calling
        // beginOperationTransaction.
        List<String> messages = validate(op, bill);
        System.out.println("validation messages: " + messages);
        if (!messages.isEmpty()) {
            return;
        }
        try {
            // A refusal arrives as KDBizException, caught below, so the filled fields are printed
            // only after a successful start.
            op.beginOperationTransaction(new BeginOperationTransactionArgs(new DynamicObject[]{bill}));
            System.out.println("refundandrepay: " + bill.getBoolean("refundandrepay"));
            for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                System.out.println("payment info " + payInfo.getInt("seq") + ": payee " + payInfo.getLong("entry_payeeid")
                        + " " + payInfo.getString("entry_payeename") + ", account " + payInfo.getString("entry_payeeaccbanknum")
                        + ", bank " + payInfo.getString("entry_payeebankname"));
            }
        } catch (KDBizException e) {
            System.out.println("save refused: " + e.getMessage());
        }
    }

    /**
     * Gathers messages from every registered validator in registration order, each run on a
     * one-bill array; setDataEntities has to come before validate.
     */
    private static List<String> validate(PayApplySaveOp op, DynamicObject bill) {
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        op.onAddValidators(validatorArgs);
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(bill)});
            validator.validate();
            messages.addAll(validator.getErrorMessages());
        }
        return messages;
    }

    /**
     * Stores source receipt SK-001 for 1000 with rows of 600 and 400, then checks receipts of 700
     * and 500 drawn from it, 1200 together, and a virtual refund of 450 on its second row, the
     * case RecExcessValidatorTest expects to be reported against 400.
     */
    private static void checkReceipts() {
        System.out.println("== receipt excess check ==");
        DynamicObject cny = obj("id", 1L);
        SaveServiceHelper.save("cas_recbill", new DynamicObject[]{obj("id", 500L, "billno", "SK-001", "currency", cny,
                "actrecamt", new BigDecimal("1000"), "entry", rows(obj("id", 501L, "seq", 1, "e_actamt", new BigDecimal("600")),
                        obj("id", 502L, "seq", 2, "e_actamt", new BigDecimal("400"))))});
        DynamicObject virtualRefund = receipt(603L, "SK-004", "450");
        virtualRefund.set("isvirtual", true);
        virtualRefund.set("entry", rows(obj("e_sourcebillentryid", 502L)));
        RecExcessValidator validator = new RecExcessValidator();
        validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(receipt(601L, "SK-002", "700")),
                new ExtendedDataEntity(receipt(602L, "SK-003", "500")), new ExtendedDataEntity(virtualRefund)});
        validator.validate();
        validator.getErrorMessages().forEach(System.out::println);
    }

    /** A receipt drawn from the stored receipt SK-001 (id 500). */
    private static DynamicObject receipt(long id, String billno, String amount) {
        // Uses the source's currency id 1, so only amounts decide; status A is the one the receipt
        // test's exclusion property can skip.
        return obj("id", id, "billno", billno, "sourcebilltype", "cas_recbill", "sourcebillid", 500L,
                "currency", obj("id", 1L), "actrecamt", new BigDecimal(amount), "billstatus", "A");
    }

    /** A data entity from name, value pairs; the tests build their bills with it too. */
    public static DynamicObject obj(Object... nameValues) {
        // Reads arguments as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // and a non-String name throws ClassCastException.
        DynamicObject obj = new DynamicObject();
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    /**
     * With no arguments it returns an empty collection, which the receipt test's saveSource uses
     * for a source without rows.
     */
    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(Arrays.asList(rows));
        return collection;
    }
}
