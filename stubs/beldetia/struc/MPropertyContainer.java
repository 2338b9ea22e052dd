/*
 * Stand-in for the property container of the structure toolkit, which no registry serves: the
 * named properties of a molecule or record, in the order they were set.
 */
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

public class MPropertyContainer {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public String[] getKeys() {
        return properties.keySet().toArray(new String[0]);
    }

    public Object getObject(String key) {
        return properties.get(key);
    }

    public void set(String key, Object value) {
        properties.put(key, value);
    }

    public void clear() {
        properties.clear();
    }
}
