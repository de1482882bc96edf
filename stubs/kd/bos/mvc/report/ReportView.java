// Stand-in for the platform's report view: a search hands its plug-ins a query parameter holding a
// RealBalRptParam, and keeps it when every plug-in passes it.
package kd.bos.mvc.report;

import java.util.Map;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.scmc.im.report.algox.realbal.RealBalRptParam;

public class ReportView extends FormView implements IReportView {
    private final ReportFilter filter = new ReportFilter(this);
    private ReportQueryParam queryParam;

    public ReportView(FormShowParameter parameter) {
        super(parameter);
    }

    public ReportFilter getCustomFilterContainer() {
        return filter;
    }

    public void search() {
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put(RealBalRptParam.class.getName(), new RealBalRptParam());
        for (Object plugin : plugins) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                return;
            }
        }
        queryParam = param;
    }

    @Override
    public Map<String, Object> describe() {
        Map<String, Object> description = super.describe();
        if (queryParam != null) {
            RealBalRptParam param = (RealBalRptParam) queryParam.getCustomParam().get(RealBalRptParam.class.getName());
            description.put("query.materialFs", String.valueOf(param.getMaterialFs()));
        }
        return description;
    }
}
