/*
 * Checks that each of the four cache actions stores its parameter text unchanged in the "im" app
 * cache, under a prefix plus the session id; for example, cacheAdviseInfo with session c1 is read
 * back from "advise_c1".
 */
package kd.scmc.im.ai.action;

import static kd.scmc.im.ai.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.cache.AppCache;

class ImInventoryInfoCacheActionTest {
    @Test
    void eachInfoIsCachedUnderItsKeyForTheSession() {
        ImInventoryInfoCacheAction action = new ImInventoryInfoCacheAction();
        String[][] cases = { { "cacheAvbInvInfo", "avbInvInfo", "avbInv_" }, { "cacheAllInvInfo", "allInvInfo", "allInv_" },
                { "cacheTransitInvInfo", "transitInvInfo", "transitInv_" }, { "cacheAdviseInfo", "adviseInfo", "advise_" } };
        for (String[] c : cases) {
            action.invokeAction(c[0], params("chatSessionId", "c1", c[1], "[\"" + c[1] + "\"]"));
            assertEquals("[\"" + c[1] + "\"]", AppCache.get("im").get(c[2] + "c1", String.class));
        }
    }
}
