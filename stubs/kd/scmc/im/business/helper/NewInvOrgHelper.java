// Stand-in for the inventory module's org helper: the user may use, and has started, every inventory org
// in the stand-in host's bos_org table.
package kd.scmc.im.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.host.HostDatabase;
import kd.bos.orm.query.QFilter;

public class NewInvOrgHelper {
    public static List<Long> getPermissionOrgsByAppId(String entityId, String appId) {
        return HostDatabase.rows("bos_org", null, null, -1).stream()
                .map(row -> ((Number) row.get("id")).longValue()).collect(Collectors.toList());
    }

    public static List<Map<String, String>> getHasPermissionAndStartedInvOrg(List<Long> orgIds) {
        return HostDatabase.rows("bos_org", new QFilter("id", "in", orgIds).toArray(), null, -1).stream().map(row -> {
            Map<String, String> org = new HashMap<>();
            for (String key : new String[] { "id", "number", "name" }) {
                org.put(key, String.valueOf(row.get(key)));
            }
            return org;
        }).collect(Collectors.toList());
    }
}
