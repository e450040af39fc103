/*
 * Adds a message for each application entry whose payee reference has isfreeze set, giving the row
 * seq and payee name.
 */
package kd.fi.cas.validator.payapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 申请分录的收款人不能已冻结
 */
public class PayApplyIsFreezeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            for (DynamicObject entry : dataEntity.getDataEntity().getDynamicObjectCollection("cas_payapplyentry")) {
                DynamicObject payee = entry.getDynamicObject("e_payee");
                if (payee != null && payee.getBoolean("isfreeze")) {
                    // The positional %1$s and %2$s let a translated pattern reorder seq and name;
                    // entries without a payee are skipped.
                    String msg = ResManager.loadKDString("申请分录第%1$s行：收款人“%2$s”已冻结，请检查。", "PayApplyIsFreezeValidator_0", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msg, entry.getInt("seq"), payee.getString("name")));
                }
            }
        }
    }
}
