// Stand-in for the host platform: form layouts, read as plain data from forms/<formId>.json on the class path.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Layout {
    private static final Map<String, JSONObject> LOADED = new HashMap<>();
    /** Control types of a layout and the stand-in classes that play them. */
    private static final Map<String, String> CONTROL_TYPES = new HashMap<>();

    static {
        CONTROL_TYPES.put("toolbar", "kd.bos.form.control.Toolbar");
        CONTROL_TYPES.put("button", "kd.bos.form.control.Button");
        CONTROL_TYPES.put("reportlist", "kd.bos.report.ReportList");
        CONTROL_TYPES.put("control", "kd.bos.form.control.Control");
        CONTROL_TYPES.put("treeview", "kd.bos.form.control.TreeView");
        CONTROL_TYPES.put("iframe", "kd.bos.form.control.IFrame");
        CONTROL_TYPES.put("customcontrol", "kd.bos.ext.form.control.CustomControl");
        CONTROL_TYPES.put("container", "kd.bos.form.container.Container");
        CONTROL_TYPES.put("billlist", "kd.bos.list.BillList");
        CONTROL_TYPES.put("reportfilter", "kd.bos.report.filter.ReportFilter");
        CONTROL_TYPES.put("countdown", "kd.bos.ext.form.control.CountDown");
        CONTROL_TYPES.put("filtercontainer", "kd.bos.filter.FilterContainer");
        CONTROL_TYPES.put("cardentry", "kd.bos.form.cardentry.CardEntry");
        CONTROL_TYPES.put("entrygrid", "kd.bos.form.control.EntryGrid");
        CONTROL_TYPES.put("label", "kd.bos.form.control.Label");
        CONTROL_TYPES.put("search", "kd.bos.form.control.Search");
        CONTROL_TYPES.put("splitcontainer", "kd.bos.form.control.SplitContainer");
        CONTROL_TYPES.put("timeline", "kd.bos.form.control.Timeline");
        CONTROL_TYPES.put("date", "kd.bos.form.field.DateEdit");
    }

    private Layout() {
    }

    /** The layout of a form, or null when the project ships none. */
    public static synchronized JSONObject of(String formId) {
        if (formId == null) {
            return null;
        }
        if (!LOADED.containsKey(formId)) {
            try (InputStream in = Layout.class.getClassLoader().getResourceAsStream("forms/" + formId + ".json")) {
                LOADED.put(formId, in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read layout of " + formId, e);
            }
        }
        return LOADED.get(formId);
    }

    public static String controlClass(String type) {
        String c = CONTROL_TYPES.get(type);
        return c == null ? type : c;
    }

    /** The entry a field belongs to in a form's layout ("fields": {key: {"entry": name}}), or null for a head field. */
    public static String entryOf(String formId, String field) {
        JSONObject layout = of(formId);
        JSONObject fields = layout == null ? null : layout.getJSONObject("fields");
        JSONObject f = fields == null ? null : fields.getJSONObject(field);
        return f == null ? null : f.getString("entry");
    }

    public static JSONArray array(JSONObject layout, String key) {
        JSONArray a = layout == null ? null : layout.getJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
