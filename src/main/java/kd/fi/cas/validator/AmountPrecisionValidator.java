/*
 * Adds the caller's message for each listed amount field above 9999999999999.99, checking the bill
 * header when entryKey is null or else every row of that entry. Messages attach to the owning
 * bill, one per field per offending row, so two bad rows give two messages.
 */
package kd.fi.cas.validator;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 金额字段不能超过最大值；entryKey为空时校验表头，否则校验该分录的每一行
 */
public class AmountPrecisionValidator extends AbstractValidator {

    /**
     * 金额字段的最大值
     */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.99");

    /**
     * 校验字段及其超出最大值时的提示
     */
    private final Map<String, String> checkFields;

    private final String entryKey;

    public AmountPrecisionValidator(Map<String, String> checkFields, String entryKey) {
        this.checkFields = checkFields;
        this.entryKey = entryKey;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // A null entryKey wraps the header as the only row, so one loop serves both modes.
            List<DynamicObject> rows = entryKey == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject row : rows) {
                checkFields.forEach((field, msg) -> {
                    // Equal to the cap passes; 10000000000000 is 0.01 over it and fails.
                    if (row.getBigDecimal(field).compareTo(MAX_AMOUNT) > 0) {
                        addErrorMessage(dataEntity, msg);
                    }
                });
            }
        }
    }
}
