/*
 * Fills the entry grid of a form with inventory availability rows that were cached for a chat
 * session, then deletes that cache entry. The session id comes from the "chatSessionid" show
 * parameter and selects the key in the "im" app cache. The cached JSON list of maps is turned into
 * rows, the referenced data for their id fields is loaded, and the grid is refreshed. The finally
 * block removes the cache entry, so the data can be read only once, even when filling fails.
 */
package kd.scmc.im.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.im.ai.util.ValueConvertUtil;

/**
 * ChatAI-可用库存查询-单据类-库存可用量查询-页面
 * 
 */
public class ImAvbInvInfoDisplayFormPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(ImAvbInvInfoDisplayFormPlugin.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String chatSessionId = (String) this.getView().getFormShowParameter().getCustomParam("chatSessionid");
		IAppCache appCache = AppCache.get("im");
		try {
			// The key is "avbInv_" plus the session id, so a missing parameter gives the key
			// "avbInv_null".
			String avbInvInfo = appCache.get("avbInv_" + chatSessionId, String.class);
			List<Map<String, Object>> avbInfos = new ArrayList<>();
			// A blank or missing cache value leaves the list empty, and the grid then gets no
			// rows.
			if (StringUtils.isNotBlank(avbInvInfo)) {
				avbInfos = SerializationUtils.fromJsonString(avbInvInfo, List.class);
			}
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
			for (Map<String, Object> avbInfo : avbInfos) {
				DynamicObject entry = entries.addNew();
				entry.set("org_id", ValueConvertUtil.getLongValue(avbInfo.get("org")));
				entry.set("materialnum_id", ValueConvertUtil.getLongValue(avbInfo.get("material")));
				// The material name is copied as it is, while the other fields are converted to
				// Long or BigDecimal ids and quantities.
				entry.set("materialname", avbInfo.get("material.name"));
				entry.set("assistprop_id", ValueConvertUtil.getLongValue(avbInfo.get("auxpty")));
				entry.set("warehouse_id", ValueConvertUtil.getLongValue(avbInfo.get("warehouse")));
				entry.set("baseqty", ValueConvertUtil.getBigDecimalValue(avbInfo.get("baseqty")));
				entry.set("baseunit_id", ValueConvertUtil.getLongValue(avbInfo.get("baseunit")));
			}
			// Loads the referenced objects for the id fields set above before the grid is redrawn.
			BusinessDataServiceHelper.loadRefence(new DynamicObject[] { dataEntity }, dataEntity.getDataEntityType());
			this.getView().updateView("entryentity");
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the form still opens with whatever rows were
			// added before the failure.
			logger.error(ex);
		} finally {
			appCache.remove("avbInv_" + chatSessionId);
		}
	}

}
