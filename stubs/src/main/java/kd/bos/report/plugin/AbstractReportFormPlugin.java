// Stand-in for the host platform (kd.bos): the base of report form plugins; the host calls its query events around each query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    protected void filterContainerInit(FilterContainerInitEvent evt, ReportQueryParam queryParam) {
    }

    /** The host's way in to the protected filter panel event. */
    public static void fireFilterContainerInit(AbstractReportFormPlugin plugin, FilterContainerInitEvent evt, ReportQueryParam queryParam) {
        plugin.filterContainerInit(evt, queryParam);
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }

    public void packageData(PackageDataEvent packageDataEvent) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> events) {
    }

    /** The row count a batched report shows; null lets the host count the rows. */
    public Integer resetDataCount() {
        return null;
    }
}
