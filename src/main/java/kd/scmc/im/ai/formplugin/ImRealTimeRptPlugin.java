/*
 * Report plugin that opens the real-time balance report already filtered and runs it at once. On
 * new data it sets the inventory organization from the "orgid" parameter, hides the filter panel
 * and starts the search. When the query is checked, the material filter of the report parameter is
 * limited to the ids in the "ids" JSON array.
 */
package kd.scmc.im.ai.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.report.algox.realbal.RealBalRptParam;

/**
 * ChatAI-查询-实时库存报表
 * 
 */
public class ImRealTimeRptPlugin extends AbstractReportFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String orgId = (String) this.getView().getFormShowParameter().getCustomParam("orgid");
		if (StringUtils.isNotBlank(orgId)) {
			// The "invorg" field takes a collection, so the single organization is wrapped in a
			// one-element collection of a new object that carries only its id.
			MulBasedataDynamicObjectCollection invOrgs = new MulBasedataDynamicObjectCollection();
			DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
			org.set("id", Long.parseLong(orgId));

			invOrgs.add(org);
			this.getModel().setValue("invorg", invOrgs);
		}

		// With the filter panel hidden, search is called here so the report shows results without
		// any user action.
		this.getView().setVisible(false, new String[] { "reportfilterap" });
		ReportFilter filter = getReportFilter();
		filter.search();
	}

	/**
	 * Returns the custom filter container, or null when the view is not a ReportView.
	 */
	protected ReportFilter getReportFilter() {
		IReportView view = this.getView();
		if (view instanceof ReportView) {
			return ((ReportView) view).getCustomFilterContainer();
		}
		return null;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		String idStr = (String) this.getView().getFormShowParameter().getCustomParam("ids");
		if (StringUtils.isNotBlank(idStr)) {
			List<String> idStrs = SerializationUtils.fromJsonString(idStr, List.class);
			if (idStrs != null && !idStrs.isEmpty()) {
				List<Long> ids = idStrs.stream().map(Long::parseLong).collect(Collectors.toList());
				// The report parameter is stored in the query's custom map under the class name of
				// RealBalRptParam.
				RealBalRptParam rptParam = (RealBalRptParam) queryParam.getCustomParam()
						.get(RealBalRptParam.class.getName());
				QFilter idFilter = new QFilter("id", "in", ids);
				// The ids are applied as the material filter, so a list such as ["101","102"]
				// limits the report to materials 101 and 102.
				rptParam.setMaterialFs(idFilter);
			}
		}
		// Acceptance of the query is left to the parent class.
		return super.verifyQuery(queryParam);
	}

}
