// Stands in for the host platform's query service: reads the bills kept by SaveServiceHelper.
// A path x.y reads y of the reference x, or of the entry row when x is an entry collection; when
// a selected or filtered path names an entry there is one row per entry row, else one per bill.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        // alias (or path as written) -> path
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] pathAlias = field.trim().split("\\s+as\\s+");
            fields.put(pathAlias[pathAlias.length - 1], pathAlias[0]);
        }
        List<String> paths = new ArrayList<>(fields.values());
        for (QFilter filter : filters) {
            paths.add(filter.getProperty());
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject bill : SaveServiceHelper.load(entityName)) {
            List<DynamicObject> entryRows = Collections.singletonList(null);
            for (String path : paths) {
                Object first = bill.get(path.split("\\.")[0]);
                if (first instanceof DynamicObjectCollection && !((DynamicObjectCollection) first).isEmpty()) {
                    entryRows = (DynamicObjectCollection) first;
                }
            }
            for (DynamicObject entryRow : entryRows) {
                boolean kept = true;
                for (QFilter filter : filters) {
                    kept &= filter.test(read(bill, entryRow, filter.getProperty()));
                }
                if (kept) {
                    DynamicObject row = new DynamicObject();
                    fields.forEach((alias, path) -> row.set(alias, read(bill, entryRow, path)));
                    result.add(row);
                }
            }
        }
        return result;
    }

    private static Object read(DynamicObject bill, DynamicObject entryRow, String path) {
        Object value = bill;
        for (String name : path.split("\\.")) {
            if (value instanceof DynamicObjectCollection) {
                value = entryRow;
            }
            value = value == null ? null : ((DynamicObject) value).get(name);
        }
        return value;
    }
}
