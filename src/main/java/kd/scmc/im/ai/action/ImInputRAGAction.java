/*
 * For non-blank userInput, queries each of six retrieval schemes for material, org, wbs, location,
 * warehouse and project, asking for the top 10 each. It returns, under "result", a JSON map from
 * each category to its result list. A blank input returns an empty map.
 */
package kd.scmc.im.ai.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.ai.util.ImRagUtil;

public class ImInputRAGAction implements IGPTAction {
	private static final Log logger = LogFactory.getLog(ImInputRAGAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		String userInput = params.get("userInput");
		// Because this is a HashMap, the order in which the schemes are queried is unspecified.
		Map<String, String> schemeMap = new HashMap<>(16);
		schemeMap.put("material", "schema-260122-00001");
		schemeMap.put("org", "schema-260224-00001");
		schemeMap.put("wbs", "schema-260224-00005");
		schemeMap.put("location", "schema-260224-00004");
		schemeMap.put("warehouse", "schema-260224-00003");
		schemeMap.put("project", "schema-260224-00002");

		Map<String, String> result = new HashMap<String, String>(16);

		if (StringUtils.isNotBlank(userInput)) {
			Map<String, List<String>> resultMap = new HashMap<String, List<String>>(16);
			// The try covers the whole loop, so one failing scheme stops the remaining ones; the
			// partial map is still returned, along with the error message.
			try {
				for (Map.Entry<String, String> schemeEntry : schemeMap.entrySet()) {
					String description = schemeEntry.getKey();
					String schemeNum = schemeEntry.getValue();
					List<String> results = ImRagUtil.query(schemeNum, 10, userInput);
					resultMap.put(description, results);
				}
			} catch (Exception e) {
				result.put("message", e.getMessage());
				logger.error(e);
			}
			result.put("result", SerializationUtils.toJsonString(resultMap));
			return result;
		} else {
			return Collections.emptyMap();
		}
	}

}
