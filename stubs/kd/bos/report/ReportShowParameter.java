// Stand-in for the platform's parameter of a report to open.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
    private boolean linkQuery;

    public void setLinkQuery(boolean linkQuery) {
        this.linkQuery = linkQuery;
    }
}
