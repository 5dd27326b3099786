// Stand-in for the host platform (kd.bos): opens a report form.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    public ReportShowParameter() {
        setPageId(host.Host.newPageId());
    }
}
