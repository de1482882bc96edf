/*
 * List plugin that hides the filter panel and shows only the records whose ids come in the "ids"
 * show parameter. That parameter holds a JSON array of id strings, and setFilter swaps the list's
 * normal filters for a single "id in" filter built from those ids.
 */
package kd.scmc.im.ai.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * ChatAI-生产管理-生产-单据-生产用料清单
 * 
 */
public class ImMftOrderDisplayListPlugin extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(false, new String[] { "filtercontainerap" });
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String idStr = (String) this.getView().getFormShowParameter().getCustomParam("ids");
		if (StringUtils.isNotBlank(idStr)) {
			List<String> idStrs = SerializationUtils.fromJsonString(idStr, List.class);
			if (idStrs != null && !idStrs.isEmpty()) {
				// Each string is parsed with Long.parseLong, so a non-numeric entry throws
				// NumberFormatException.
				List<Long> ids = idStrs.stream().map(Long::parseLong).collect(Collectors.toList());
				// The existing filters and the main organization filter are dropped, so only the
				// listed ids limit the rows shown.
				e.getQFilters().clear();
				e.setMainOrgQFilter(null);
				QFilter filter = new QFilter("id", "in", ids);

				e.addCustomQFilter(filter);
			}
			super.setFilter(e);
		}
	}
}
