/*
 * Adds one message to each bill whose cas_payapplyentry collection is empty; only the row count
 * matters, so a single blank row passes.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单至少要有一行申请分录
 */
public class PayApplySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (dataEntity.getDataEntity().getDynamicObjectCollection("cas_payapplyentry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请至少录入一行申请分录。", "PayApplySaveValidator_0", "fi-cas-opplugin", new Object[0]));
            }
        }
    }
}
