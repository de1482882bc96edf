/*
 * Looks up base-data records whose number or name equals a description, and returns them as a JSON
 * array of id/number/name maps under "data", together with "status" and an optional "message".
 * invokeAction first checks formid and desc. It then routes organizations to a permission-filtered
 * list of inventory orgs, materials to a query scoped by use organization, and any other form id
 * to an unscoped query on that entity. Query failures are logged and returned as the message, with
 * status false.
 */
package kd.scmc.im.ai.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.business.helper.NewInvOrgHelper;

/**
 * 调用GPT中间层数据的服务类
 */
public class ImBaseDataQueryAction implements IGPTAction {

    private static Log logger = LogFactory.getLog(ImBaseDataQueryAction.class);

    /**
     * 实现接口方法
     */
    public Map<String, String> invokeAction(String action,Map<String, String> params){
        // Status starts as "false" and becomes "true" only after a lookup returns without an
        // exception; the early validation returns keep it false and send an empty array.
        Map<String, String> result = new HashMap<>();
        List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>(16);
        result.put("status","false");

        String formId = params.get("formid");
        String desc = params.get("desc");
        String useOrg = params.get("useorg");

        logger.info("接口参数: formid="+formId+",desc="+desc);
        if(StringUtils.isEmpty(formId)){
            result.put("message", ResManager.loadKDString("参数fromid不能为空。","ImBaseDataQueryAction_0",
                    "scmc-im-ai",new Object[0]));
            result.put("data", SerializationUtils.toJsonString(dataList));
            return result;
        }
        if(StringUtils.isEmpty(desc)){
            result.put("message", ResManager.loadKDString("参数desc不能为空。","ImBaseDataQueryAction_1",
                    "scmc-im-ai",new Object[0]));
            result.put("data", SerializationUtils.toJsonString(dataList));
            return result;
        }

        try {
            // formId is known to be non-empty here, so the switch on it cannot throw on null.
            switch (formId) {
                case "bos_org":
                    dataList = getPermissInvOrgs(desc);
                    break;
                case "bd_material":
                    dataList = getMaterialInfoList(useOrg, desc);
                    break;

                default:
                    dataList = getBaseInfoList(formId, desc);
                    break;
            }

            result.put("status","true");
        }catch (Exception e){
            logger.error(e.getMessage(), e);
            result.put("message", e.getMessage());
        }

        // "data" is serialized on every path that gets this far, as an empty array after a
        // failure, so callers can always parse it.
        result.put("data", SerializationUtils.toJsonString(dataList));

        return result;
    }

    /**
     * If useorg is missing, only an error is logged and an empty list is returned, which
     * invokeAction still reports as status true. A non-numeric useorg makes Long.valueOf throw,
     * and invokeAction catches that.
     */
    private List<Map<String, Object>> getMaterialInfoList(String useOrg, String desc){
        List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>(16);

        if(StringUtils.isEmpty(useOrg)){
            logger.error("参数useorg不能为空。");
        }else{
            // Starts from the base-data filter for materials under the given use organization,
            // then narrows it to an exact number or name match.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.valueOf(useOrg));
            filter = filter.and(new QFilter("number", "=", desc).or("name", "=", desc));
            try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "bd_material","id,number,name",
                    filter.toArray(), null)){
                for (Row row: dataSet) {
                    Map<String, Object> dataMap = new HashMap<>(3);
                    // The id is returned as text, while number and name keep the types returned by
                    // the query.
                    dataMap.put("id", String.valueOf(row.get("id")));
                    dataMap.put("number", row.get("number"));
                    dataMap.put("name", row.get("name"));
                    dataList.add(dataMap);
                }
            }
        }

        return dataList;
    }

    /**
     * Queries formId directly with no organization scope; the entity must expose id, number and
     * name, or the query throws and invokeAction reports the error.
     */
    private List<Map<String, Object>> getBaseInfoList(String formId, String desc){
        List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>(16);
        QFilter filter = new QFilter("number", "=", desc).or("name", "=", desc);
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), formId,"id,number,name",
                filter.toArray(), null)){
            for (Row row: dataSet) {
                Map<String, Object> dataMap = new HashMap<>(3);
                dataMap.put("id", String.valueOf(row.get("id")));
                dataMap.put("number", row.get("number"));
                dataMap.put("name", row.get("name"));
                dataList.add(dataMap);
            }
        }

        return dataList;
    }

    /**
     * Keeps the started inventory orgs the user may access for im_real_bal_rpt in the "im" app,
     * matched exactly by number or name. The user's current org is put at index 0 as a placeholder
     * and removed at the end unless it matched, so a matching current org is always listed first.
     */
    private List<Map<String, Object>> getPermissInvOrgs(String desc){
        List<Map<String, Object>> dataList = new ArrayList<Map<String,Object>>(16);

        List<Map<String, String>> permissionOrgs = NewInvOrgHelper.getHasPermissionAndStartedInvOrg(
                NewInvOrgHelper.getPermissionOrgsByAppId("im_real_bal_rpt", "im"));

        if(permissionOrgs == null || permissionOrgs.isEmpty()){
            return dataList;
        }

        long userOrgId = RequestContext.getOrCreate().getOrgId();
        Map<String, Object> userOrgMap = new HashMap<>(16);
        // Here the id is stored as a long, while the other entries store it as a String.
        userOrgMap.put("id", userOrgId);
        dataList.add(userOrgMap);
        boolean hasUserOrg = false;

        for (Map<String, String> permissionOrg: permissionOrgs) {
            String orgName = permissionOrg.get("name");
            Long orgId = Long.valueOf(permissionOrg.get("id"));
            String orgNum = permissionOrg.get("number");

            if(orgNum.equals(desc) || orgName.equals(desc)){
                // userOrgId is boxed to Long, so equals compares the values, not the references.
                if(orgId.equals(userOrgId)){
                    // 用户的当前默认组织
                    hasUserOrg = true;
                    userOrgMap.put("name", orgName);
                    userOrgMap.put("number", orgNum);
                }else{
                    Map<String, Object> orgMap = new HashMap<>(16);
                    orgMap.put("name", orgName);
                    orgMap.put("number", orgNum);
                    orgMap.put("id", String.valueOf(orgId));
                    dataList.add(orgMap);
                }
            }
        }

        if(!hasUserOrg){
            // Index 0 is always the placeholder, because it was added before the loop.
            dataList.remove(0);
        }

        return dataList;
    }
}
