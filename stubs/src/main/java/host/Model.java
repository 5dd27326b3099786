// Stand-in for the host platform: the field values and entry rows of one open form.
package host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

public class Model implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> focus = new HashMap<>();

    public Model(String entity) {
        this.data = new DynamicObject(new DynamicObjectType(entity));
        JSONObject layout = Layout.of(entity);
        JSONObject fields = layout == null ? null : layout.getJSONObject("fields");
        if (fields == null) {
            return;
        }
        // the form's fields are the properties of its data, entry fields those of the entry rows
        for (String key : fields.keySet()) {
            String entry = fields.getJSONObject(key).getString("entry");
            if (entry == null) {
                data.getDataEntityType().addProperty(key);
                continue;
            }
            if (!data.getDataEntityType().isEntry(entry)) {
                data.getDataEntityType().addEntry(entry);
                data.values().put(entry, new DynamicObjectCollection(new DynamicObjectType(entry)));
            }
            data.getDynamicObjectCollection(entry).getDynamicObjectType().addProperty(key);
        }
    }

    public Object getValue(String key) {
        return data.get(key);
    }

    public Object getValue(String key, int row) {
        String entry = host.Layout.entryOf(data.getDataEntityType().getName(), key);
        if (entry == null) {
            return getValue(key);
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    /**
     * This stub only stores the value. The platform's model also raises property-changed events to
     * the form's plugins, which Runner.change raises itself here.
     */
    public void setValue(String key, Object value) {
        String entry = host.Layout.entryOf(data.getDataEntityType().getName(), key);
        if (entry != null) {
            setValue(key, value, focus.getOrDefault(entry, 0));
            return;
        }
        data.set(key, value);
    }

    public void setValue(String key, Object value, int row) {
        String entry = host.Layout.entryOf(data.getDataEntityType().getName(), key);
        if (entry == null) {
            data.set(key, value);
            return;
        }
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        while (rows.size() <= row) {
            rows.addNew();
        }
        rows.get(row).set(key, value);
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        rows.addNew();
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entry);
        }
        return rows;
    }

    public void deleteEntryData(String entry) {
        data.getDynamicObjectCollection(entry).clear();
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        focus.put(entry, row);
    }

    /**
     * beginInit and endInit are empty in this stub. On the platform they bracket value changes
     * that raise no property-changed events.
     */
    public void beginInit() {
    }

    public void endInit() {
    }
}
