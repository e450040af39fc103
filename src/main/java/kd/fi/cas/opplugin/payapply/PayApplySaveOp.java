/*
 * Handles saving a payment application bill. Before the transaction it adds the payment-info entry
 * fields and the application entry properties to the loaded fields, and it registers the save
 * validators. Inside the transaction, an optional `entryPkValue` option names a payment-info entry
 * being split. That split is rejected unless the entry row's pay status is still 'C'. Only after
 * that check does the code fill the refund/repay header flag and the payee data on the bills being
 * saved.
 */
package kd.fi.cas.opplugin.payapply;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cas.consts.DBRouteConst;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.validator.AmountPrecisionValidator;
import kd.fi.cas.validator.QuotationEntryOpValidator;
import kd.fi.cas.validator.common.SealedOrgValidator;
import kd.fi.cas.validator.payapply.PayApplyAmountValidator;
import kd.fi.cas.validator.payapply.PayApplyEntryValidator;
import kd.fi.cas.validator.payapply.PayApplyIsFreezeValidator;
import kd.fi.cas.validator.payapply.PayApplySaveValidator;

public class PayApplySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys are added to the framework's field list so the fields are loaded onto the
        // data entities. The validators and the fill helpers can then read them; a field left out
        // here would not be populated.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("refundandrepay");
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_quotation"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_applyid"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payee"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeeid"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeename"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeeaccbanknum"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeebank"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_payeebankname"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_recinstitutioncode"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_recinstitutionname"));
        fieldKeys.add(String.format("%s.%s", "cas_payinfo", "entry_accountname"));
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payapplyentry"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        Map<String, String> variables = getOption().getVariables();
        // The split check runs only when the option is present. A plain save with no
        // `entryPkValue` skips straight to the filling steps.
        if (variables.containsKey("entryPkValue")) {
            String entryPkValue = getOption().getVariableValue("entryPkValue");
            // 分录内码按参数传入，不拼接到SQL中
            Long entryId = entryPkValue == null ? null : Long.valueOf(entryPkValue.trim());
            // The looked-up `fid` only serves as an existence test. If no payment-info entry has
            // this id, the update and its status check are skipped without error.
            Long fid = entryId == null ? null : DB.query(DBRouteConst.cas, "select fid from t_cas_payinfoentry where fentryid = ?", new Object[]{entryId}, new ResultSetHandler<Long>() {

                @Override
                public Long handle(ResultSet rs) throws Exception {
                    if (rs.next()) {
                        return rs.getLong("fid");
                    }
                    return null;
                }
            });
            if (fid != null) {
                // The status condition sits in the same UPDATE as the write, so checking the
                // status and touching the row happen in one statement.
                String sql = "update t_cas_payinfoentry set flastmodifytime = ? where fpaystatus = 'C' and fentryid = ?";
                int[] result = DB.executeBatch(DBRouteConst.cas, sql, Collections.singletonList(new Object[]{new Date(), entryId}));
                // With one parameter set, `result[0]` is the updated row count. Anything other
                // than exactly 1 means the row was not in status 'C', and the thrown exception
                // stops the save with a message that refuses the split.
                if (result.length < 1 || result[0] != 1) {
                    throw new KDBizException(ResManager.loadKDString("所选“付款明细”已完成“排款”或者“下推付款”，不允许拆分。", "PayApplySaveOp_0", "fi-cas-opplugin", new Object[0]));
                }
            }
        }

        // These helpers run after the split check, so a rejected split does no filling.
        DynamicObject[] dataEntities = e.getDataEntities();
        RefundHelper.initHeadRefundAndRepay(dataEntities);
        PayApplyHelper.fillPayeeBaseData(dataEntities);
        PayApplyHelper.fillPayeeBankData(dataEntities);
        PayApplyHelper.fillPayee(dataEntities);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SealedOrgValidator());
        e.getValidators().add(new PayApplySaveValidator());
        e.getValidators().add(new PayApplyAmountValidator());
        e.getValidators().add(new QuotationEntryOpValidator());
        e.getValidators().add(new PayApplyEntryValidator());
        e.getValidators().add(new PayApplyIsFreezeValidator());
        // The map from `getCheckFields` pairs the `payeeamount` field with the message shown when
        // its value exceeds the maximum.
        e.getValidators().add(new AmountPrecisionValidator(getCheckFields(), null));
    }

    /**
     * 获取校验字段
     */
    private HashMap<String, String> getCheckFields() {
        // The double-brace initializer builds a new anonymous `HashMap` subclass on every call,
        // holding one entry.
        return new HashMap<String, String>() {
            {
                put("payeeamount", ResManager.loadKDString("收款金额超过最大值。", "PayApplySaveOp_4", "fi-cas-opplugin", new Object[0]));
            }
        };
    }
}
