/*
 * Stores JSON strings from the chat flow in the "im" app cache under a category prefix plus
 * chatSessionId, passing 600 as the expiry. ImAIFormAction reads the allInv_, transitInv_ and
 * advise_ entries back. Each action writes exactly one entry, unknown actions do nothing, and
 * every call returns an empty map.
 */
package kd.scmc.im.ai.action;

import java.util.Collections;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.gpt.IGPTAction;

public class ImInventoryInfoCacheAction implements IGPTAction {

    @Override
    public Map<String, String> invokeAction(String action,Map<String, String> params){
        switch (action) {
            case "cacheAvbInvInfo":
                cacheAvbInvInfo(params);
                break;
            case "cacheAllInvInfo":
                cacheAllInvInfo(params);
                break;
            case "cacheTransitInvInfo":
                cacheTransitInvInfo(params);
                break;
            case "cacheAdviseInfo":
                cacheAdviseInfo(params);
                break;
            default:
                break;
        }

        return Collections.emptyMap();
    }

    private void cacheTransitInvInfo(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String reportInfo = params.get("transitInvInfo");

        IAppCache appCache = AppCache.get("im");
        // Readers must run before this entry expires, or they find nothing and omit their
        // messages.
        appCache.put("transitInv_"+chatSessionId, reportInfo, 600);
    }

    private void cacheAdviseInfo(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String reportInfo = params.get("adviseInfo");

        IAppCache appCache = AppCache.get("im");
        appCache.put("advise_"+chatSessionId, reportInfo, 600);
    }

    private void cacheAllInvInfo(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String reportInfo = params.get("allInvInfo");

        IAppCache appCache = AppCache.get("im");
        appCache.put("allInv_"+chatSessionId, reportInfo, 600);
    }

    private void cacheAvbInvInfo(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionId");
        String reportInfo = params.get("avbInvInfo");

        IAppCache appCache = AppCache.get("im");
        appCache.put("avbInv_"+chatSessionId, reportInfo, 600);
    }
}
