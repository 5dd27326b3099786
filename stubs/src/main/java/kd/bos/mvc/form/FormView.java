// Stand-in for the host platform (kd.bos): an open form; what its plugins show a person goes to the host's transcript.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Layout;
import host.Model;
import host.PageCache;
import host.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final JSONObject layout;
    protected final IFormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Model model;
    protected final PageCache pageCache = new PageCache();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, Boolean> visible = new TreeMap<>();
    protected final List<FormShowParameter> shown = new ArrayList<>();
    protected ConfirmCallBackListener pendingConfirm;
    protected Object returnData;
    protected boolean closed;

    public FormView(FormShowParameter parameter, JSONObject layout, IFormView parent) {
        this.parameter = parameter;
        this.layout = layout;
        this.parent = parent;
        this.model = new Model(parameter.getFormId());
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public JSONObject layout() {
        return layout;
    }

    /** The forms this view has opened, oldest first. */
    public List<FormShowParameter> shown() {
        return shown;
    }

    public Map<String, Boolean> visibility() {
        return visible;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    public boolean isClosed() {
        return closed;
    }

    public ConfirmCallBackListener pendingConfirm() {
        ConfirmCallBackListener c = pendingConfirm;
        pendingConfirm = null;
        return c;
    }

    protected void say(String text) {
        Host.say(text);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            JSONObject defs = layout == null ? null : layout.getJSONObject("controls");
            JSONObject def = defs == null ? null : defs.getJSONObject(key);
            if (def == null) {
                return null;
            }
            try {
                c = (Control) Class.forName(Layout.controlClass(def.getString("type"))).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + key + " of " + getFormId(), e);
            }
            c.bind(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return layout != null && layout.containsKey("entity") ? layout.getString("entity") : parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, Boolean.TRUE.equals(show));
        }
    }

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getPageId() == null) {
            p.setPageId(Host.newPageId());
        }
        p.setParentPageId(getPageId());
        if (p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            // a form shown in a container takes the place of the one shown there before
            for (FormView v : Host.views()) {
                if (v.parent == this && v.parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer
                        && java.util.Objects.equals(v.parameter.getOpenStyle().getTargetKey(), p.getOpenStyle().getTargetKey())) {
                    v.close();
                }
            }
        }
        shown.add(p);
        say("open form " + p.getFormId() + describe(p));
    }

    private static String describe(FormShowParameter p) {
        StringBuilder sb = new StringBuilder(" (").append(p.getOpenStyle().getShowType());
        if (p instanceof kd.bos.list.ListShowParameter) {
            kd.bos.list.ListShowParameter l = (kd.bos.list.ListShowParameter) p;
            sb.append(", list of ").append(l.getBillFormId());
            if (!l.getListFilterParameter().getQFilters().isEmpty()) {
                sb.append(" where ").append(l.getListFilterParameter().getQFilters());
            }
        }
        if (p instanceof kd.bos.bill.BillShowParameter && ((kd.bos.bill.BillShowParameter) p).getPkId() != null) {
            sb.append(", record ").append(((kd.bos.bill.BillShowParameter) p).getPkId());
        }
        if (p.getCaption() != null) {
            sb.append(", caption ").append(p.getCaption());
        }
        if (p.getCloseCallBack() != null) {
            sb.append(", callback ").append(p.getCloseCallBack().getActionId());
        }
        sb.append(')');
        if (!p.getCustomParams().isEmpty()) {
            sb.append(" params ").append(Values.toJson(p.getCustomParams()));
        }
        return sb.toString();
    }

    @Override
    public void showTipNotification(String message) {
        say("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        say("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        say("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        say("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        pendingConfirm = listener;
        say("confirm: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        say("return to parent: " + Values.text(data));
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        say("closed " + getFormId());
        if (parent instanceof FormView && parameter.getCloseCallBack() != null) {
            ((FormView) parent).closedCallBack(parameter.getCloseCallBack().getClassName(), parameter.getCloseCallBack().getActionId(), returnData);
        }
    }

    /** Tells the plugin of the given class that a form it opened has closed. */
    public void closedCallBack(String pluginClass, String actionId, Object data) {
        for (AbstractFormPlugin p : plugins) {
            if (pluginClass == null || p.getClass().getName().equals(pluginClass)) {
                p.closedCallBack(new ClosedCallBackEvent(this, actionId, data));
            }
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this, operationKey);
        for (AbstractFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return;
        }
        runOperation(operationKey);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operationKey);
        for (AbstractFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
    }

    /** What the host itself does for an operation, between the plugins' before and after events. */
    protected void runOperation(String operationKey) {
        // Only "close" and "refresh" do anything here. For any other key, nothing runs between the
        // before and after events, whereas the platform executes the operation configured on the
        // form, such as saving or submitting.
        if ("close".equals(operationKey)) {
            close();
        } else if ("refresh".equals(operationKey)) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // This only writes a transcript line and leaves the model's data as it is; on the
        // platform, refresh reloads the form's data.
        say("refreshed");
    }

    /**
     * Both updateView overloads are empty here, so nothing is pushed anywhere; on the platform,
     * updateView sends the form's changed values and control state to the client page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void download(String url) {
        say("download " + url);
    }

    @Override
    public void openUrl(String url) {
        say("open url " + url);
    }

    /**
     * This is empty here. The platform uses sendFormAction to push another view's pending changes
     * out to that view's client page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        say("control " + key + " metadata " + Values.toJson(metadata));
    }

    /** What the form shows that a later state can be compared with: visibility and field values. */
    public Map<String, String> snapshot() {
        Map<String, String> state = new TreeMap<>();
        for (Map.Entry<String, Boolean> e : visible.entrySet()) {
            state.put("visible " + e.getKey(), e.getValue() ? "shown" : "hidden");
        }
        DynamicObject data = model.getDataEntity();
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) e.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    for (Map.Entry<String, Object> f : rows.get(i).values().entrySet()) {
                        state.put("value " + e.getKey() + "[" + i + "]." + f.getKey(), Values.text(f.getValue()));
                    }
                }
            } else {
                state.put("value " + e.getKey(), Values.text(e.getValue()));
            }
        }
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.TreeView) {
                ((kd.bos.form.control.TreeView) c).state(state);
            }
        }
        return state;
    }

    /** Fires the open events on the plugins; false when a plugin cancelled the open. */
    public boolean open() {
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(this, parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            say("open cancelled" + (pre.getCancelMessage() == null ? "" : ": " + pre.getCancelMessage()));
            return false;
        }
        if (parameter.getCaption() != null) {
            say("caption " + parameter.getCaption());
        }
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        JSONObject fields = layout.getJSONObject("fields");
        for (String key : fields == null ? new java.util.HashSet<String>() : fields.keySet()) {
            // a new record starts with the layout's default values
            if (fields.getJSONObject(key).containsKey("default")) {
                model.setValue(key, fields.getJSONObject(key).get("default"));
            }
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof kd.bos.filter.FilterContainer && !closed) {
                ((kd.bos.filter.FilterContainer) c).init();
            }
        }
        return true;
    }
}
