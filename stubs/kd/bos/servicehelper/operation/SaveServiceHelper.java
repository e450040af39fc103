// Stands in for the host platform's save service: keeps the saved bills in memory by entity name.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    private static final Map<String, List<DynamicObject>> BILLS = new HashMap<>();

    public static void save(String entityName, DynamicObject[] bills) {
        BILLS.computeIfAbsent(entityName, k -> new ArrayList<>()).addAll(Arrays.asList(bills));
    }

    /** The bills saved under the entity name, for the query stand-in. */
    public static List<DynamicObject> load(String entityName) {
        return BILLS.getOrDefault(entityName, new ArrayList<>());
    }
}
