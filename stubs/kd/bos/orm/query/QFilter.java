// Stands in for the host platform's query filter: a property compared with "in" (a collection)
// or "=" to a value.
package kd.bos.orm.query;

import java.util.Collection;
import java.util.Objects;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether a row's value of the property holds this filter. */
    public boolean test(Object rowValue) {
        return "in".equals(cp) ? ((Collection<?>) value).contains(rowValue) : Objects.equals(value, rowValue);
    }
}
