/*
 * Adds one message per application entry whose e_applyamount is zero or negative, naming the row's
 * seq; a bill with no entries passes here.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 申请分录的申请金额必须大于0
 */
public class PayApplyAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("cas_payapplyentry")) {
                // compareTo ignores scale, so 0.00 fails like 0, while 0.01 passes.
                if (entry.getBigDecimal("e_applyamount").compareTo(BigDecimal.ZERO) <= 0) {
                    String msg = ResManager.loadKDString("申请分录第%s行：申请金额必须大于0。", "PayApplyAmountValidator_0", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msg, entry.getInt("seq")));
                }
            }
        }
    }
}
