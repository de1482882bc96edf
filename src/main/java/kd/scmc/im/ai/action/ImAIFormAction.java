/*
 * Answers chat-form actions by reading inventory snapshots that ImInventoryInfoCacheAction stored
 * in the "im" app cache under per-session keys, and turning them into localized summary messages.
 * invokeAction dispatches on the action name. getAllInvMsg merges the cached all-inventory rows
 * with transit quantities gathered by collectTransitInfos, sums the current organization's
 * quantity against everything else, and names each quantity category that was nonzero.
 * getAdviseMsg only counts the cached advice list, and getRootPageId echoes a parameter back. The
 * cache entries must be written before these calls; otherwise the message key is left out of the
 * result.
 */
package kd.scmc.im.ai.action;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scmc.im.ai.util.ValueConvertUtil;

public class ImAIFormAction implements IGPTFormAction {
    private static final Log logger = LogFactory.getLog(ImAIFormAction.class);

    @Override
    public Map<String, String> invokeAction(String pageID, String action, Map<String, String> params) {
        // Unknown action names return an immutable empty map, so callers get no message instead of
        // an error.
        switch (action) {
            case "getRootPageId":
                return getRootPageId(params);
            case "getAllInvMsg":
                return getAllInvMsg(params);
            case "getAdviseMsg":
                return getAdviseMsg(params);
            default:
                return Collections.emptyMap();
        }
    }
    /**
     * Reads the JSON list cached under "advise_" plus the session id and fills the message
     * placeholder with the number of entries in it; a blank or expired entry leaves the returned
     * map empty.
     */
    private Map<String, String> getAdviseMsg(Map<String, String> params) {
        String chatSessionId = params.get("chatSessionid");

        IAppCache appCache = AppCache.get("im");
        String adviseStr = appCache.get("advise_"+chatSessionId, String.class);

        Map<String, String> result = new HashMap<>(16);

        if(StringUtils.isNotBlank(adviseStr)){
            // Only the size of the list is used; the entries themselves are not read here.
            List<Map<String, String>> adviseInfos = SerializationUtils.fromJsonString(adviseStr, List.class);
            String message = ResManager.loadKDString("对于其它库存，我已为您整理出了{0}条处理建议，按优先级排序如下：", "IM-D-161540", "scmc-im-ai", adviseInfos.size());
            result.put("message", message);
        }

        return result;
    }

    /**
     * Any exception is caught, including a missing or non-numeric "org" parameter rejected by
     * Long.parseLong, and is reported as hasOtherInv "false" with no message.
     */
    private Map<String, String> getAllInvMsg(Map<String, String> params) {
        Map<String, String> result = new HashMap<>(16);

        try{
            String chatSessionId = params.get("chatSessionid");
            long orgId = Long.parseLong(params.get("org"));

            IAppCache appCache = AppCache.get("im");
            String allInvInfo = appCache.get("allInv_"+chatSessionId, String.class);

            // Starts empty so that a blank cache entry yields no rows, which leaves hasOtherInv
            // false.
            List<Map<String, Object>> allInfos = new ArrayList<Map<String, Object>>(16);

            if(StringUtils.isNotBlank(allInvInfo)){
                allInfos = SerializationUtils.fromJsonString(allInvInfo, List.class);
            }

            Map<String, BigDecimal> pmQtyMap = new HashMap<String, BigDecimal>(16);
            Map<String, BigDecimal> mmQtyMap = new HashMap<String, BigDecimal>(16);
            // The transit maps are filled first so that each inventory row can look up its
            // purchase-in-transit and work-in-process quantities by the same composite key.
            collectTransitInfos(appCache, chatSessionId, pmQtyMap, mmQtyMap);

            Set<String> displayColumns = new HashSet<String>(16);

            BigDecimal avbBaseQty = BigDecimal.ZERO;
            BigDecimal otherBaseQty = BigDecimal.ZERO;

            for (Map<String, Object> avbInfo: allInfos) {
                // Joins org, material, auxiliary property and warehouse with underscores; the
                // format must stay the same as the keys built in collectTransitInfos, or the
                // transit lookups below silently return zero. Null fields become the text "null"
                // on both sides.
                String key = avbInfo.get("org") +"_" + avbInfo.get("material")+"_" + avbInfo.get("auxpty") +"_" + avbInfo.get("warehouse");

                //合计当前组织
                long curOrgId = ValueConvertUtil.getLongValue(avbInfo.get("org"));
                BigDecimal baseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("baseqty"));
                // Example: for requested org 1, a row for org 1 with baseqty 10 and a row for org
                // 2 with baseqty 5 give available 10 and other 5, before any other category is
                // added.
                if(curOrgId == orgId){
                    avbBaseQty = avbBaseQty.add(baseQty);
                }else{
                    otherBaseQty = otherBaseQty.add(baseQty);
                }

                //预留
                BigDecimal reserveBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("lockbaseqty"));
                // Each nonzero category adds to the other total and records its column name; a
                // zero value adds nothing and keeps that column out of the message.
                if(reserveBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(reserveBaseQty);
                    displayColumns.add("reservebaseqty");
                }

                //检验中
                BigDecimal inspectionBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("prebaseqty"));
                if(inspectionBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(inspectionBaseQty);
                    displayColumns.add("inspectionbaseqty");
                }

                //冻结库存量
                BigDecimal freezeBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("freezebaseqty"));
                if(freezeBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(freezeBaseQty);
                    displayColumns.add("freezebaseqty");
                }

                //调拨在途
                BigDecimal transferingBaseQty = ValueConvertUtil.getBigDecimalValue(avbInfo.get("transitbaseqty"));
                if(transferingBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(transferingBaseQty);
                    displayColumns.add("transferingbaseqty");
                }

                //采购在途
                BigDecimal purchasingBaseQty = pmQtyMap.getOrDefault(key, BigDecimal.ZERO);
                if(purchasingBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(purchasingBaseQty);
                    displayColumns.add("purchasingbaseqty");
                }

                //生产在制
                BigDecimal wipBaseQty = mmQtyMap.getOrDefault(key, BigDecimal.ZERO);
                if(wipBaseQty.compareTo(BigDecimal.ZERO) != 0){
                    otherBaseQty = otherBaseQty.add(wipBaseQty);
                    displayColumns.add("wipbaseqty");
                }
            }

            boolean hasOtherInv = false;

            // The message is built only when some category column was recorded; rows that carry
            // only baseqty leave hasOtherInv false, even when other organizations hold stock.
            if(!allInfos.isEmpty() && !displayColumns.isEmpty()){
                hasOtherInv = true;

                //获取基本信息：基本单位
                String unitName = "";
                // The unit name is taken from the first row only and appended to both totals; if
                // it is missing, the numbers are shown bare.
                if(allInfos.get(0).get("baseunit.name") != null){
                    unitName = allInfos.get(0).get("baseunit.name").toString();
                }

                // stripTrailingZeros plus toPlainString turns 10.500 into "10.5", and a stripped
                // 10 into "10" rather than "1E+1".
                String avbQtyStr = avbBaseQty.stripTrailingZeros().toPlainString() + unitName;
                String otherQtyStr = otherBaseQty.stripTrailingZeros().toPlainString() + unitName;

                StringBuilder qtyTypeBuilder = new StringBuilder();
                // Category labels are the localized display names of matching properties on the
                // im_allinvdisplay entity; because displayColumns is a HashSet, their order in the
                // message is unspecified.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("im_allinvdisplay");
                for (String displayColumn: displayColumns) {
                    if(qtyTypeBuilder.length() >0){
                        qtyTypeBuilder.append(",");
                    }
                    IDataEntityProperty property = dataEntityType.findProperty(displayColumn);
                    if(property != null){
                        qtyTypeBuilder.append(property.getDisplayName().getLocaleValue());
                    }
                }

                String msg = ResManager.loadKDString("您好！已为您查询到全局库存，总体当前组织的可用库存：{0}，其它库存：{1}（包括{2}）。", "IM-D-330660", "scmc-im-ai", avbQtyStr, otherQtyStr, qtyTypeBuilder.toString());
                result.put("message", msg);
            }

            // On the success path hasOtherInv is always set, as either "true" or "false".
            result.put("hasOtherInv", String.valueOf(hasOtherInv));
        }catch (Exception ex){
            result.put("hasOtherInv", String.valueOf(false));
            logger.error(ex);
        }

        return result;
    }

    /**
     * Parses the cached transit JSON object and fills pmQtyMap from its "pmdata" list and mmQtyMap
     * from its "mmdata" list. A missing cache entry or list leaves the maps empty. A repeated key
     * overwrites the earlier value, so the last row wins instead of being summed.
     */
    private void collectTransitInfos(IAppCache appCache, String chatSessionId, Map<String, BigDecimal> pmQtyMap, Map<String, BigDecimal> mmQtyMap) {
        String transitInvInfo = appCache.get("transitInv_"+chatSessionId, String.class);

        Map<String,Object> transitInfos = new HashMap<String,Object>(16);

        if(StringUtils.isNotBlank(transitInvInfo)){
            transitInfos = SerializationUtils.fromJsonString(transitInvInfo, Map.class);
        }

        List<Map<String, Object>> pmInfos = (List<Map<String, Object>>)transitInfos.get("pmdata");
        List<Map<String, Object>> mmInfos = (List<Map<String, Object>>)transitInfos.get("mmdata");

        if(pmInfos != null){
            for (Map<String, Object> pmInfo: pmInfos) {
                // Purchase rows put the receiving org and material master id in the org and
                // material positions of the inventory key.
                String key = pmInfo.get("entryrecorg") +"_" + pmInfo.get("materialmasterid")+"_" + pmInfo.get("auxpty") +"_" + pmInfo.get("warehouse");
                BigDecimal qty = ValueConvertUtil.getBigDecimalValue(pmInfo.get("baseqty"));
                pmQtyMap.put(key, qty);
            }
        }

        if(mmInfos != null){
            for (Map<String, Object> mmInfo: mmInfos) {
                // Production rows put the department field in the org position of the key.
                String key = mmInfo.get("inwardept") +"_" + mmInfo.get("materielmasterid")+"_" + mmInfo.get("auxproperty") +"_" + mmInfo.get("warehouse");
                BigDecimal qty = ValueConvertUtil.getBigDecimalValue(mmInfo.get("baseqty"));
                mmQtyMap.put(key, qty);
            }
        }
    }

    /**
     * Copies ROOT_PAGE_ID into "pageID"; if the parameter is absent, the value is null.
     */
    private Map<String, String> getRootPageId(Map<String, String> params) {
        Map<String, String> result = new HashMap<>();
        result.put("pageID", params.get("ROOT_PAGE_ID"));
        return result;
    }
}
