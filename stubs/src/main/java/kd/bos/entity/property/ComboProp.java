// Stand-in for the host platform (kd.bos): a combo property and its items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ComboProp {
    private final String name;
    private final List<ComboPropItem> items = new ArrayList<>();

    public ComboProp(String name, JSONArray items) {
        this.name = name;
        if (items != null) {
            for (Object o : items) {
                JSONObject item = (JSONObject) o;
                this.items.add(new ComboPropItem(new LocaleString(item.getString("name")), item.getString("value")));
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<ComboPropItem> getComboItems() {
        return items;
    }
}
