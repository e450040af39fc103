// Stands in for the host platform's parameter service: an application custom parameter is the
// system property of the same name.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;

public class SystemParamServiceHelper {

    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getKeys()) {
            String value = System.getProperty(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
