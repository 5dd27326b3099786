// Stand-in for the host platform (kd.bos): a panel that holds other controls or an embedded form; the controls it holds are
// the layout's "items" of the panel.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class Container extends Control {
    public List<Control> getItems() {
        List<Control> items = new ArrayList<>();
        for (Object k : host.Layout.array(((FormView) view).layout().getJSONObject("controls").getJSONObject(key), "items")) {
            Control c = view.getControl((String) k);
            if (c != null) {
                items.add(c);
            }
        }
        return items;
    }
}
