// Stand-in for the host platform: opens forms with their layouts and plugins, keeps the open views, writes the transcript.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;

public final class Host {
    private static final List<String> TRANSCRIPT = new ArrayList<>();
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static boolean echo;
    private static int pages;

    private Host() {
    }

    /** Starts a new run: an empty transcript, no open views; echo prints each line as it comes. */
    public static void reset(boolean print) {
        TRANSCRIPT.clear();
        VIEWS.clear();
        echo = print;
    }

    public static void say(String text) {
        TRANSCRIPT.add(text);
        if (echo) {
            System.out.println(text);
        }
    }

    public static List<String> transcript() {
        return TRANSCRIPT;
    }

    public static synchronized String newPageId() {
        return "page" + (++pages);
    }

    /** An open view by page id; null when there is none or it has closed. */
    public static IFormView view(String pageId) {
        FormView view = VIEWS.get(pageId);
        return view == null || view.isClosed() ? null : view;
    }

    public static List<FormView> views() {
        return new ArrayList<>(VIEWS.values());
    }

    /** Opens a form by id with custom params, as the top form of a run. */
    public static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        if (params != null) {
            p.setCustomParams(params);
        }
        return open(p, null);
    }

    /** Opens a form: its layout says which view and plugins; the plugins hear the open events. Null when cancelled. */
    public static FormView open(FormShowParameter p, IFormView parent) {
        String layoutId = p instanceof ListShowParameter && "bos_list".equals(p.getFormId()) ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        JSONObject layout = Layout.of(layoutId);
        if (layout == null) {
            throw new IllegalArgumentException("no layout for form " + layoutId + " under forms/");
        }
        if (p.getPageId() == null) {
            p.setPageId(newPageId());
        }
        String type = layout.getString("type");
        FormView view = "report".equals(type) ? new ReportView(p, layout, parent)
                : "list".equals(type) ? new ListView(p, layout, parent) : new FormView(p, layout, parent);
        for (Object className : Layout.array(layout, "plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName((String) className).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins().add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className + " of " + p.getFormId(), e);
            }
        }
        say("form " + p.getFormId() + (p.getCustomParams().isEmpty() ? "" : " params " + Values.toJson(p.getCustomParams())));
        VIEWS.put(p.getPageId(), view);
        if (!view.open()) {
            VIEWS.remove(p.getPageId());
            return null;
        }
        return view;
    }
}
