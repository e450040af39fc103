/*
 * Immutable pair of a source entity name and the amount field to read from it, which
 * ExcessValidator.getSourceBillMap uses to build its query.
 */
package kd.fi.cas.info;

/**
 * 超额校验的源单信息：源单实体及其金额字段
 */
public class ExcessValidInfo {

    private final String entityName;

    private final String amtField;

    public ExcessValidInfo(String entityName, String amtField) {
        this.entityName = entityName;
        this.amtField = amtField;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getAmtField() {
        return amtField;
    }
}
