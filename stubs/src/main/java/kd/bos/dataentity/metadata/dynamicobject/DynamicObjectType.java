// Stand-in for the host platform (kd.bos): the type of a record; its properties are the names its records hold.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Set<String> properties = new LinkedHashSet<>();
    private final Set<String> entries = new LinkedHashSet<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(String property) {
        properties.add(property);
    }

    public void addEntry(String entry) {
        properties.add(entry);
        entries.add(entry);
    }

    public boolean hasProperty(String property) {
        return properties.contains(property);
    }

    public boolean isEntry(String property) {
        return entries.contains(property);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection list = new DataEntityPropertyCollection();
        for (String p : properties) {
            if (entries.contains(p)) {
                list.add(new kd.bos.entity.property.EntryProp(p));
                continue;
            }
            list.add(new IDataEntityProperty() {
                public String getName() {
                    return p;
                }

                public String getAlias() {
                    return host.Store.get().alias(name, p);
                }
            });
        }
        return list;
    }
}
