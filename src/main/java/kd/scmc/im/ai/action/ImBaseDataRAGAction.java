/*
 * Matches a free-text field value against a retrieval scheme and returns "status", "matchCount"
 * and the candidates as JSON "matchValues". The top 10 strings are retrieved. An exact hit among
 * them returns only that value; otherwise only candidates whose fuzzy score is above MATCH_SCORE
 * are kept. A blank scheme gives an empty list, and a failure gives status false with a message.
 */
package kd.scmc.im.ai.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scmc.im.ai.util.FuzzyMatchUtil;
import kd.scmc.im.ai.util.ImRagUtil;

public class ImBaseDataRAGAction implements IGPTAction {
	/**
	 * The comparison below is strictly greater, so a score of exactly 0.60 is rejected.
	 */
	public final static double MATCH_SCORE = 0.60D;
	private static final Log logger = LogFactory.getLog(ImBaseDataRAGAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		switch (action) {
		case "matchBaseData":
			return matchBaseData(params);
		default:
			return Collections.emptyMap();
		}
	}

	private Map<String, String> matchBaseData(Map<String, String> params) {
		String schemaNum = params.get("schemaNum");
		String fieldValue = params.get("fieldValue");

		List<String> matchInfos = new ArrayList<String>(16);
		Map<String, String> result = new HashMap<String, String>(16);
		boolean status = true;
		try {
			matchInfos = getMatchInfos(10, schemaNum, fieldValue);
		} catch (Exception e) {
			status = false;
			result.put("message", e.getMessage());
			logger.error(e);
		}

		result.put("status", String.valueOf(status));
		result.put("matchCount", String.valueOf(matchInfos.size()));
		result.put("matchValues", SerializationUtils.toJsonString(matchInfos));
		return result;
	}

	private List<String> getMatchInfos(int topCount, String schemeNum, String queryInfo) throws Exception {
		if (StringUtils.isNotBlank(schemeNum)) {
			List<String> results = ImRagUtil.query(schemeNum, topCount, queryInfo);
			// Exact, case-sensitive equality skips fuzzy scoring and returns only the input
			// itself.
			if (results.stream().anyMatch(result -> result.equals(queryInfo))) {
				return Collections.singletonList(queryInfo);
			}

			results = results.stream().filter(result -> FuzzyMatchUtil.calculateMatchScore(queryInfo, result) > MATCH_SCORE).collect(Collectors.toList());
			return results;
		}

		return Collections.emptyList();
	}

}
