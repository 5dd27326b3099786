// Stand-in for the host platform: the start. Plays a JSON script of a person's actions on forms and prints what the views show.
package host;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public final class Runner {
    FormView current;
    private String lastLink;
    private Path baseDir = Paths.get(".");

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Runner <script.json>");
            System.exit(2);
        }
        Path script = Paths.get(args[0]);
        Host.reset(true);
        new Runner().play(JSON.parseObject(new String(Files.readAllBytes(script), StandardCharsets.UTF_8)),
                script.toAbsolutePath().getParent());
    }

    /** Plays a script: "data" names the data file (relative to baseDir), "steps" the actions in order. */
    public List<String> play(JSONObject script, Path baseDir) {
        this.baseDir = baseDir;
        if (script.containsKey("data")) {
            Store.load(baseDir.resolve(script.getString("data")));
        }
        for (Object o : Layout.array(script, "steps")) {
            step((JSONObject) o);
        }
        return Host.transcript();
    }

    /** Plays one action on the current form and reports what changed on it. */
    public void step(JSONObject step) {
        Host.say("> " + step.toJSONString());
        FormView view = current;
        Map<String, String> before = view == null ? null : view.snapshot();
        String action = step.keySet().iterator().next();
        Object arg = step.get(action);
        // a business error a plugin throws is shown to the person as an error
        try {
        switch (action) {
            case "open":
                current = open(arg);
                view = current;
                before = null;
                break;
            case "query":
                if (current instanceof ListView) {
                    ((ListView) current).query((JSONObject) arg);
                    break;
                }
                ((ReportView) current).query((JSONObject) arg);
                break;
            case "select":
                select((JSONArray) arg);
                break;
            case "click":
                click((String) arg);
                break;
            case "hyperlink":
                hyperlink((JSONObject) arg);
                break;
            case "operation":
                current.invokeOperation((String) arg);
                break;
            case "enter":
                enter((String) arg);
                view = current;
                before = null;
                break;
            case "back":
                current = (FormView) current.getParentView();
                view = current;
                before = view == null ? null : view.snapshot();
                break;
            case "close":
                current.close();
                break;
            case "confirm":
                confirm((String) arg);
                break;
            case "treeclick":
                treeClick((JSONObject) arg);
                break;
            case "treecheck":
                treeCheck((JSONObject) arg);
                break;
            case "custom":
                custom((JSONObject) arg);
                break;
            case "countdown":
                ((kd.bos.ext.form.control.CountDown) current.getControl((String) arg)).end();
                break;
            case "filter":
                filter((JSONObject) arg);
                break;
            case "search":
                ((kd.bos.form.control.Search) current.getControl(((JSONObject) arg).getString("control"))).enter(((JSONObject) arg).getString("text"));
                break;
            case "api":
                api((JSONObject) arg);
                break;
            case "link":
                current = link(arg instanceof String ? (String) arg : lastLink);
                view = current;
                before = null;
                break;
            case "upload":
                upload((JSONObject) arg);
                break;
            case "change":
                change((JSONObject) arg);
                break;
            case "downloads":
                downloads();
                break;
            case "records":
                for (kd.bos.dataentity.entity.DynamicObject r : Store.get().rows((String) arg)) {
                    Host.say("record " + arg + " " + Values.toJson(r));
                }
                break;
            case "f7":
                ((ReportView) current).f7(((JSONObject) arg).getString("field"), ((JSONObject) arg).getString("entity"));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        } catch (kd.bos.exception.KDBizException e) {
            Host.say("error: " + e.getMessage());
        }
        report(view, before);
    }

    /** Script params as the host hands them on: whole numbers as Long, lists as JSON arrays. */
    private static Map<String, Object> longs(JSONObject params) {
        if (params == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        params.forEach((k, v) -> m.put(k, longs(v)));
        return m;
    }

    private static Object longs(Object v) {
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof JSONArray) {
            JSONArray list = new JSONArray();
            for (Object item : (JSONArray) v) {
                list.add(longs(item));
            }
            return list;
        }
        return v;
    }

    private FormView open(Object arg) {
        if (arg instanceof String) {
            return Host.open((String) arg, null);
        }
        JSONObject o = (JSONObject) arg;
        Map<String, Object> params = longs(o.getJSONObject("params"));
        if (o.getBooleanValue("child")) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(o.getString("form"));
            if (params != null) {
                p.setCustomParams(params);
            }
            return Host.open(p, current);
        }
        return Host.open(o.getString("form"), params);
    }

    private void select(JSONArray rows) {
        int[] r = new int[rows.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = rows.getIntValue(i);
        }
        if (current instanceof ListView) {
            ((ListView) current).select(r);
            return;
        }
        ((ReportView) current).select(r);
    }

    /** A click on a toolbar item (found by the layout's toolbar items) or on a control with click listeners. */
    private void click(String key) {
        JSONObject controls = current.layout().getJSONObject("controls");
        for (String toolbarKey : controls.keySet()) {
            JSONObject def = controls.getJSONObject(toolbarKey);
            if ("toolbar".equals(def.getString("type")) && Layout.array(def, "items").contains(key)) {
                Control toolbar = current.getControl(toolbarKey);
                for (ItemClickListener l : toolbar.listeners(ItemClickListener.class)) {
                    l.itemClick(new ItemClickEvent(toolbar, key, key));
                }
                return;
            }
        }
        Control control = current.getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("no item or control " + key + " on " + current.getFormId());
        }
        for (ClickListener l : control.listeners(ClickListener.class)) {
            l.click(new EventObject(control));
        }
    }

    private void hyperlink(JSONObject arg) {
        if (current instanceof ListView) {
            ((ListView) current).hyperlink(arg.getString("field"), arg.getIntValue("row"));
            return;
        }
        Control grid = current.getControl(arg.containsKey("control") ? arg.getString("control") : "reportlistap");
        for (HyperLinkClickListener l : grid.listeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(new HyperLinkClickEvent(grid, arg.getString("field"), arg.getIntValue("row")));
        }
    }

    /** Opens the newest form that the current form showed with this id, and goes on there. */
    private void enter(String formId) {
        List<FormShowParameter> shown = new ArrayList<>(current.shown());
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (p.getFormId().equals(formId) || p instanceof ListShowParameter && formId.equals(((ListShowParameter) p).getBillFormId())) {
                FormView child = Host.open(shown.get(i), current);
                if (child != null) {
                    current = child;
                }
                return;
            }
        }
        throw new IllegalArgumentException(current.getFormId() + " has not opened " + formId);
    }

    private void confirm(String answer) {
        ConfirmCallBackListener listener = current.pendingConfirm();
        if (listener == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        MessageBoxResult result = MessageBoxResult.valueOf(answer);
        ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(new MessageBoxClosedEvent(current, listener.getCallBackId(), result));
    }

    /** A click on a tree node: {"control", "node"}. */
    private void treeClick(JSONObject arg) {
        TreeView tree = current.getControl(arg.getString("control"));
        String id = nodeId(tree, arg);
        TreeNode node = tree.find(id);
        tree.treeNodeClick(node == null ? null : node.getParentid(), id);
    }

    /** The node named by "node" (its id) or by "text" (the first node with that text). */
    private static String nodeId(TreeView tree, JSONObject arg) {
        if (!arg.containsKey("text")) {
            return arg.getString("node");
        }
        for (TreeNode root : tree.roots()) {
            TreeNode n = root.getTreeNodeByText(arg.getString("text"), Integer.MAX_VALUE);
            if (n != null) {
                return n.getId();
            }
        }
        throw new IllegalArgumentException("no tree node " + arg.getString("text"));
    }

    /** A search in a filter container: {"control", "values": {field: value | [values]}, "fast": text}. */
    @SuppressWarnings("unchecked")
    private void filter(JSONObject arg) {
        kd.bos.filter.FilterContainer container = current.getControl(arg.getString("control"));
        JSONObject values = arg.containsKey("values") ? arg.getJSONObject("values") : new JSONObject();
        container.search((Map<String, Object>) (Map<?, ?>) values, arg.getString("fast"));
    }

    /** A tick on a tree node: {"control", "node", "checked"}. */
    private void treeCheck(JSONObject arg) {
        TreeView tree = current.getControl(arg.getString("control"));
        boolean checked = !arg.containsKey("checked") || arg.getBooleanValue("checked");
        String id = nodeId(tree, arg);
        tree.getTreeState().setChecked(id, checked);
        for (TreeNodeCheckListener l : tree.listeners(TreeNodeCheckListener.class)) {
            l.treeNodeCheck(new TreeNodeCheckEvent(tree, id, checked));
        }
    }

    /** An event a custom control sends: {"control", "event", "args"}. */
    private void custom(JSONObject arg) {
        Control control = current.getControl(arg.getString("control"));
        CustomEventArgs e = new CustomEventArgs(control, arg.getString("control"), arg.getString("event"), arg.getString("args"));
        for (AbstractFormPlugin p : current.plugins()) {
            p.customEvent(e);
        }
    }

    /** An OpenAPI call: {"class", "method", "body"}; the JSON body is bound to the method's one parameter, the result printed as JSON. */
    private void api(JSONObject arg) {
        try {
            Class<?> type = Class.forName(arg.getString("class"));
            for (Method m : type.getMethods()) {
                if (m.getName().equals(arg.getString("method")) && m.getParameterCount() == 1) {
                    Object body = JSON.parseObject(JSON.toJSONString(arg.get("body")), m.getGenericParameterTypes()[0]);
                    Object target = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                    String result = JSON.toJSONString(m.invoke(target, body), SerializerFeature.WriteMapNullValue, SerializerFeature.MapSortField);
                    Matcher url = Pattern.compile("\"(?:viewUrl|url)\":\"([^\"]+)\"").matcher(result);
                    lastLink = url.find() ? url.group(1) : null;
                    Host.say("result " + result);
                    return;
                }
            }
            throw new IllegalArgumentException("no public method " + arg.getString("method") + " with one parameter on " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("api " + arg, e);
        }
    }

    /** Opens a link as a browser would: the form of its formId parameter, its other query parameters as custom params. */
    private static FormView link(String url) {
        if (url == null) {
            throw new IllegalStateException("no link was returned");
        }
        String formId = null;
        Map<String, Object> params = new LinkedHashMap<>();
        // Only values are percent-decoded here, and a '#' fragment stays inside the last value,
        // unlike a browser, which also decodes the keys and never sends the fragment.
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if ("formId".equals(kv[0])) {
                formId = value;
            } else {
                params.put(kv[0], value);
            }
        }
        return Host.open(formId, params);
    }

    /** A file uploaded through a control: {"control", "file"}; the file (relative to the script) goes to the file service first. */
    private void upload(JSONObject arg) {
        Path file = baseDir.resolve(arg.getString("file"));
        String url;
        try (java.io.InputStream in = Files.newInputStream(file)) {
            String name = file.getFileName().toString();
            url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService()
                    .upload(new kd.bos.fileservice.FileItem(name, "/upload/" + name, in));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        Control control = current.getControl(arg.getString("control"));
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(control, new Object[]{url});
        for (kd.bos.form.control.events.UploadListener l : control.listeners(kd.bos.form.control.events.UploadListener.class)) {
            l.beforeUpload(new kd.bos.form.control.events.BeforeUploadEvent(control));
            l.upload(e);
            l.afterUpload(e);
        }
    }

    /** Fields changed by a person: {field: value}; each plugin hears propertyChanged. */
    private void change(JSONObject arg) {
        for (Map.Entry<String, Object> e : arg.entrySet()) {
            Object old = current.getModel().getValue(e.getKey());
            kd.bos.dataentity.metadata.IDataEntityProperty property = new kd.bos.dataentity.metadata.IDataEntityProperty() {
                public String getName() {
                    return e.getKey();
                }

                public String getAlias() {
                    return e.getKey();
                }
            };
            kd.bos.entity.datamodel.events.PropertyChangedArgs args = new kd.bos.entity.datamodel.events.PropertyChangedArgs(current,
                    property, new kd.bos.entity.datamodel.events.ChangeData[]{new kd.bos.entity.datamodel.events.ChangeData(0, old, e.getValue())});
            // the plugins hear of the change before and after the value is set
            for (AbstractFormPlugin p : current.plugins()) {
                p.beforePropertyChanged(args);
            }
            current.getModel().setValue(e.getKey(), e.getValue());
            for (AbstractFormPlugin p : current.plugins()) {
                p.propertyChanged(args);
            }
        }
    }

    /** Prints the download records the tasks wrote (eafc_download_mag) and the entries of each uploaded zip. */
    private static void downloads() {
        for (kd.bos.dataentity.entity.DynamicObject r : Store.get().rows("eafc_download_mag")) {
            String url = r.getString("eafc_downloadurl");
            Host.say("download record " + r.getString("billno") + ": status " + r.getString("eafc_taskstatus") + " "
                    + r.getString("eafc_des_status") + " " + r.getString("eafc_taskprocess") + ", " + r.getString("eafc_name")
                    + (url == null ? "" : ", url " + url) + (r.getString("eafc_errmsg") == null ? "" : ", error " + r.getString("eafc_errmsg")));
            if (url != null && url.endsWith(".zip")) {
                try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(kd.bos.fileservice.FileService.local(url).toFile())) {
                    zip.stream().forEach(z -> Host.say("  zip " + z.getName()));
                } catch (java.io.IOException e) {
                    Host.say("  zip unreadable: " + e.getMessage());
                }
            }
        }
    }

    private static void report(FormView view, Map<String, String> before) {
        if (view == null) {
            return;
        }
        Map<String, String> after = view.snapshot();
        for (Map.Entry<String, String> e : after.entrySet()) {
            if (before == null || !e.getValue().equals(before.get(e.getKey()))) {
                Host.say("  " + e.getKey() + ": " + e.getValue());
            }
        }
    }
}
