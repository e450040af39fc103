/*
 * Reports a bill whose payment-info rows refer to the same quotation id more than once, naming the
 * quotation's billno.
 */
package kd.fi.cas.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 同一单据的付款明细不能引用同一张报价单
 */
public class QuotationEntryOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            Set<Long> quotationIds = new HashSet<>();
            for (DynamicObject payInfo : dataEntity.getDataEntity().getDynamicObjectCollection("cas_payinfo")) {
                DynamicObject quotation = payInfo.getDynamicObject("entry_quotation");
                // Set.add returns false on a repeat, so the first use passes and each later one
                // adds a message: three rows on quotation 7 give two messages. Rows without a
                // quotation are skipped.
                if (quotation != null && !quotationIds.add(quotation.getLong("id"))) {
                    String msg = ResManager.loadKDString("报价单“%s”被多行付款明细引用，请检查。", "QuotationEntryOpValidator_0", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msg, quotation.getString("billno")));
                }
            }
        }
    }
}
