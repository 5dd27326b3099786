// Stand-in for the host platform (kd.bos): the filter form of a report; its item clicks go to the listeners registered here.
package kd.bos.report.filter;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class ReportFilter extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        listeners.add(listener);
    }
}
