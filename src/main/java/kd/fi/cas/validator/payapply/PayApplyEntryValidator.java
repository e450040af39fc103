/*
 * Adds a message for each payment-info row whose entry_applyid is not the id of an application
 * entry on the same bill, naming the row's seq.
 */
package kd.fi.cas.validator.payapply;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款明细必须关联本单的申请分录
 */
public class PayApplyEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Ids are gathered per bill, so a link to another bill's entry fails; with no
            // application entries every payment-info row fails, as the test's row pointing at 9
            // does.
            Set<Long> applyIds = bill.getDynamicObjectCollection("cas_payapplyentry").stream()
                    .map(entry -> entry.getLong("id")).collect(Collectors.toSet());
            for (DynamicObject payInfo : bill.getDynamicObjectCollection("cas_payinfo")) {
                if (!applyIds.contains(payInfo.getLong("entry_applyid"))) {
                    String msg = ResManager.loadKDString("付款明细第%s行没有对应的申请分录，请检查。", "PayApplyEntryValidator_0", "fi-cas-opplugin", new Object[0]);
                    addErrorMessage(dataEntity, String.format(msg, payInfo.getInt("seq")));
                }
            }
        }
    }
}
