// Stand-in for the host platform (kd.bos): the metadata of an entity, read from the data file's "meta" part.
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A combo property with its items, an entry property, or null when the data file says nothing of it. */
    public Object getProperty(String property) {
        JSONObject entity = host.Store.get().meta().getJSONObject(name);
        JSONObject p = entity == null ? null : entity.getJSONObject(property);
        if (p == null) {
            return null;
        }
        if ("entry".equals(p.getString("type"))) {
            return new EntryProp(property);
        }
        return new ComboProp(property, p.getJSONArray("items"));
    }
}
