/*
 * Adds one message per bill whose org reference has issealed set; bills without an org pass.
 */
package kd.fi.cas.validator.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 组织已封存时不允许操作
 */
public class SealedOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org != null && org.getBoolean("issealed")) {
                // The localized pattern has one %s, filled with the org name, which is what the
                // save test looks for.
                String msg = ResManager.loadKDString("组织“%s”已封存，请检查。", "SealedOrgValidator_0", "fi-cas-opplugin", new Object[0]);
                addErrorMessage(dataEntity, String.format(msg, org.getString("name")));
            }
        }
    }
}
