// Stand-in for the host platform (kd.bos): a control of a form, with the listeners plugins register on it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    /** The listeners of a kind registered on this control, in registration order. */
    public <T> List<T> listeners(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object l : listeners) {
            if (kind.isInstance(l) && !found.contains(l)) {
                found.add(kind.cast(l));
            }
        }
        return found;
    }
}
