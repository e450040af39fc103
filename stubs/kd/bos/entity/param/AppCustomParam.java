// Stands in for the host platform's request of an application's custom parameters.
package kd.bos.entity.param;

import java.util.Set;

// The stand-in keeps one set of parameters, so the application id is not kept.
public class AppCustomParam {

    private final Set<String> keys;

    public AppCustomParam(String appId, Set<String> keys) {
        this.keys = keys;
    }

    public Set<String> getKeys() {
        return keys;
    }
}
