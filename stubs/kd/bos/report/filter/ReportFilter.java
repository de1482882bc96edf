// Stand-in for the platform's report filter panel: search runs the report's query.
package kd.bos.report.filter;

import kd.bos.mvc.report.ReportView;

public class ReportFilter {
    private final ReportView view;

    public ReportFilter(ReportView view) {
        this.view = view;
    }

    public void search() {
        view.search();
    }
}
