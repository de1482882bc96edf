/*
 * Fills a list of disposal advice rows from a cache entry stored under advise_ plus the chat
 * session id. Clicks on a row's operate link then open a related list, report or new bill on the
 * root page. buildEntryEntity runs once on new data, reads and removes the cache entry, and stores
 * in each row its type code and a relatedid JSON string. The click handlers later read those two
 * values back by row index and pass relatedid on as a custom parameter. Every link method opens
 * its page on the root view and pushes the resulting actions to that root page.
 */
package kd.scmc.im.ai.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.scmc.im.ai.util.ValueConvertUtil;

/**
 * Description:处置方案详情界面
 */
public class ImAdviseFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Type codes kept in each row's advisetype; doOperate sends 2, 3 and 7 to the same report,
     * while 1, 4, 5 and 6 each have their own target.
     */
    private static final String RESERVE = "1";
    private static final String INSPECTION = "2";
    private static final String TRANSFERING = "3";
    private static final String PURCHASING = "4";
    private static final String WIP = "5";
    private static final String TRANSOTHER = "6";
    private static final String FREEZE = "7";

    private static final Log logger = LogFactory.getLog(ImAdviseFormPlugin.class);

    /**
     * Builds the rows when the form's new data model is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildEntryEntity();
    }

    private void buildEntryEntity() {
        // Both values come from the caller's custom parameters: chatSessionid selects the cache
        // entry, and orgid becomes the receiving org of type 6 rows.
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        String orgId = (String)this.getView().getFormShowParameter().getCustomParam("orgid");
        IAppCache appCache = AppCache.get("im");
        try {
            // The cache holds the advice as a JSON array of maps; a missing or blank value leaves
            // the empty list, so no rows are added.
            String adviseStr = appCache.get("advise_" + chatSessionId, String.class);
            List<Map<String,Object>> adviseInfos = new ArrayList<>(16);
            if(StringUtils.isNotBlank(adviseStr)) {
                adviseInfos = SerializationUtils.fromJsonString(adviseStr,List.class);
            }
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            // 前一种处置方式,用来判断分录组
            int order = 1;
            String oldType = "";
            for(Map<String,Object> adviseInfo :adviseInfos) {
                DynamicObject entry = entries.addNew();
                // 不同的处置方式基本单位取不同字段,根据处置方式取基本单位的Key
                String type = (String)adviseInfo.get("disposqltype");
                String baseUnitKey = getBaseUnitKey(type);

                // 组索引
                if(StringUtils.isNotBlank(oldType) && !StringUtils.equals(type,oldType)) {
                    order ++;
                }
                entry.set("order",order);
                oldType = type;

                entry.set("advisetype",type);
                // 可用数量
                entry.set("baseqty", ValueConvertUtil.getBigDecimalValue(adviseInfo.get("baseqty")));
                // Type 1 rows carry their unit id under s_baseunit and all others under baseunit,
                // so the key from getBaseUnitKey picks the right map entry. Only the id is set
                // here; the unit object is filled by loadRefence after the loop.
                long baseUnitId = ValueConvertUtil.getLongValue(adviseInfo.get(baseUnitKey));
                entry.set("baseunit_id",baseUnitId);
                // 处置方式
                entry.set("advise",type);
                // 风险
                entry.set("risk",type);
                // 详情
                entry.set("detail",adviseInfo.get("detail"));
                // 操作
                entry.set("operate",type);
                // 关联联查数据
                if(adviseInfo.get("ids") != null) {
                    // Stored as a JSON string and later passed unchanged as the ids custom
                    // parameter of the linked list or report.
                    entry.set("relatedid",SerializationUtils.toJsonString(adviseInfo.get("ids")));
                }
                // 其他调出,需要拼装新增单据所需要的数据
                if(StringUtils.equals(type,TRANSOTHER)) {
                    // For type 6 this map replaces any ids JSON set above. It gives the new bill
                    // the receiving org from this form's orgid, the sending org from the advice
                    // row, and the row's unit id as text.
                    Map<String,String> transOtherInfo = new HashMap<>(16);
                    transOtherInfo.put("inOrg",orgId);
                    transOtherInfo.put("baseUnitId",String.valueOf(baseUnitId));
                    transOtherInfo.put("outOrg",(String) adviseInfo.get("org"));
                    transOtherInfo.put("material",(String) adviseInfo.get("material"));
                    transOtherInfo.put("auxpty",(String) adviseInfo.get("auxpty"));
                    transOtherInfo.put("warehouse",(String) adviseInfo.get("warehouse"));
                    entry.set("relatedid",SerializationUtils.toJsonString(transOtherInfo));
                }
            }

            // Loads the referenced objects for the id fields set in the loop, such as baseunit_id,
            // before the grid is refreshed.
            BusinessDataServiceHelper.loadRefence(new DynamicObject[] { dataEntity }, dataEntity.getDataEntityType());
            this.getView().updateView("entryentity");

        } catch (Exception exp) {
            // Failures are only logged; rows added before the error stay in the model, but the
            // grid is not refreshed.
            logger.error(exp);
        } finally {
            // The entry is removed whether or not building succeeded, so a session's advice can be
            // read only once, and reopening with the same session id shows no rows.
            appCache.remove("advise_" + chatSessionId);
        }

    }

    /**
     * Only type 1 maps to s_baseunit; every other code, including unknown ones, maps to baseunit.
     */
    private String getBaseUnitKey(String type) {
        switch (type){
            case RESERVE:
                return "s_baseunit";
            default:
                return "baseunit";
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration hyperLinkClick is not called for link clicks in the
        // entryentity grid.
        EntryGrid entryEntity = this.getControl("entryentity");
        entryEntity.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Only the operate column triggers an action; hyperlinks in other columns are ignored.
        String fieldName = evt.getFieldName();
        if(StringUtils.equals("operate",fieldName)){
            doOperate(evt);
        }
    }

    /**
     * Reads the clicked row's advisetype to choose the target. Unknown codes do nothing, and any
     * exception from the target methods is logged rather than shown.
     */
    private void doOperate(HyperLinkClickEvent evt){
        try {
            int rowIndex = evt.getRowIndex();
            String adviseType = (String)this.getModel().getValue("advisetype", rowIndex);
            switch (adviseType){
                case RESERVE:
                    linkReserveRecord(rowIndex);
                    break;
                case INSPECTION:
                case TRANSFERING:
                case FREEZE:
                    linkRealTimeInv(rowIndex);
                    break;
                case PURCHASING:
                    linkPurOrder(rowIndex);
                    break;
                case WIP:
                    linkMftOrder(rowIndex);
                    break;
                case TRANSOTHER:
                    createTransferBill(rowIndex);
                    break;
                default:
                    break;
            }
        } catch (Exception exp) {
            logger.error(exp);
        }
    }

    /**
     * Opens a new im_transapply bill in add-new mode on the root page, handing it the row's
     * relatedid JSON as billInfo along with the session id.
     */
    private void createTransferBill(int rowIndex){
        // The pageID custom parameter names the root page, and getView returns that view, so the
        // new tab is shown from the root page rather than from this form.
        String rootPageID = (String)this.getView().getFormShowParameter().getCustomParam("pageID");
        IFormView view = this.getView().getView(rootPageID);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("im");
        // The app id looked up by the number im is handed to openAppTab on the root view before
        // the new tab is shown.
        OpenPageUtils.openAppTab(appInfo.getId(), "", null, view);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("im_transapply");
        formShowParameter.setStatus(OperationStatus.ADDNEW);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setAppId("im");
        // The page id joins a prefix, the row index and the root page id; row 2 under root P gives
        // transapply2P, so different rows and root pages get distinct ids.
        formShowParameter.setPageId("transapply" + rowIndex + rootPageID);
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        formShowParameter.setCustomParam("chatSessionid",chatSessionId);
        String relatedId = (String)this.getModel().getValue("relatedid", rowIndex);
        formShowParameter.setCustomParam("billInfo",relatedId);
        formShowParameter.addCustPlugin(ImTransferApplyCreatePlugin.class.getName());
        view.showForm(formShowParameter);
        // 将根页面的指令推送到前端
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageID,
                JSON.toJSONString(view.getActionResult(), SerializerFeature.DisableCircularReferenceDetect));
        // The actions queued on the root view are serialized with DisableCircularReferenceDetect,
        // so fastjson writes repeated objects in full instead of as $ref references, and then
        // pushed to the root page.
        PushServiceHelper.push(message);
    }

    /**
     * Lists the pom_mftorder bills named in the row's relatedid on the root page, with filters
     * hidden and org isolation off. It attaches ImMftOrderDisplayListPlugin and passes the ids and
     * session id as custom parameters.
     */
    private void linkMftOrder(int rowIndex) {
        String rootPageID = (String)this.getView().getFormShowParameter().getCustomParam("pageID");
        IFormView view = this.getView().getView(rootPageID);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("pom");
        OpenPageUtils.openAppTab(appInfo.getId(), "", null, view);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowQuickFilter(false);
        listShowParameter.setIsolationOrg(false);
        String relatedId = (String)this.getModel().getValue("relatedid", rowIndex);
        listShowParameter.setCustomParam("ids",relatedId);
        listShowParameter.setBillFormId("pom_mftorder");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.addCustPlugin(ImMftOrderDisplayListPlugin.class.getName());
        listShowParameter.setAppId("pom");
        listShowParameter.setPageId("mftorder" + rowIndex + rootPageID);
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        listShowParameter.setCustomParam("chatSessionid",chatSessionId);
        view.showForm(listShowParameter);
        // 将根页面的指令推送到前端
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageID,
                JSON.toJSONString(view.getActionResult(), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

    /**
     * Same flow as linkMftOrder for pm_purorderbill in app pm, except that org isolation is turned
     * on and ImPurOrderDisplayListPlugin is attached.
     */
    private void linkPurOrder(int rowIndex) {
        String rootPageID = (String)this.getView().getFormShowParameter().getCustomParam("pageID");
        IFormView view = this.getView().getView(rootPageID);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("pm");
        OpenPageUtils.openAppTab(appInfo.getId(), "", null, view);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowQuickFilter(false);
        listShowParameter.setIsolationOrg(true);
        String relatedId = (String)this.getModel().getValue("relatedid", rowIndex);
        listShowParameter.setCustomParam("ids",relatedId);
        listShowParameter.setBillFormId("pm_purorderbill");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.addCustPlugin(ImPurOrderDisplayListPlugin.class.getName());
        listShowParameter.setAppId("pm");
        listShowParameter.setPageId("purorder" + rowIndex + rootPageID);
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        listShowParameter.setCustomParam("chatSessionid",chatSessionId);
        view.showForm(listShowParameter);
        // 将根页面的指令推送到前端
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageID,
                JSON.toJSONString(view.getActionResult(), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

    /**
     * Opens the im_real_bal_rpt report in link-query mode for rows of types 2, 3 and 7. Unlike the
     * list links, it also passes this form's orgid along with the ids and session id.
     */
    private void linkRealTimeInv(int rowIndex) {
        String rootPageID = (String)this.getView().getFormShowParameter().getCustomParam("pageID");
        IFormView view = this.getView().getView(rootPageID);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("im");
        OpenPageUtils.openAppTab(appInfo.getId(), "", null, view);
        ReportShowParameter param = new ReportShowParameter();
        param.setFormId("im_real_bal_rpt");
        param.setAppId("im");
        param.addCustPlugin(ImRealTimeRptPlugin.class.getName());
        param.setPageId("realinv" + rowIndex +rootPageID);
        String relatedId = (String)this.getModel().getValue("relatedid", rowIndex);
        param.setCustomParam("ids",relatedId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setLinkQuery(true);
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        param.setCustomParam("chatSessionid",chatSessionId);
        String orgId = (String)this.getView().getFormShowParameter().getCustomParam("orgid");
        param.setCustomParam("orgid",orgId);
        view.showForm(param);
        // 将根页面的指令推送到前端
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageID,
                JSON.toJSONString(view.getActionResult(), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

    /**
     * Lists msmod_reserve_record entries for type 1 rows in app sbs; org isolation is left at the
     * parameter's default.
     */
    private void linkReserveRecord(int rowIndex) {
        String rootPageID = (String)this.getView().getFormShowParameter().getCustomParam("pageID");
        IFormView view = this.getView().getView(rootPageID);
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber("sbs");
        OpenPageUtils.openAppTab(appInfo.getId(), "", null, view);
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setShowFilter(false);
        listShowParameter.setShowQuickFilter(false);
        String relatedId = (String)this.getModel().getValue("relatedid", rowIndex);
        listShowParameter.setCustomParam("ids",relatedId);
        listShowParameter.setBillFormId("msmod_reserve_record");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.addCustPlugin(ImReserveDisplayListPlugin.class.getName());
        listShowParameter.setAppId("sbs");
        listShowParameter.setPageId("reserve" + rowIndex + rootPageID);
        String chatSessionId = (String)this.getView().getFormShowParameter().getCustomParam("chatSessionid");
        listShowParameter.setCustomParam("chatSessionid",chatSessionId);
        view.showForm(listShowParameter);
        // 将根页面的指令推送到前端
        PushMessage message = new PushMessage(PushMessageRange.RootPage, rootPageID,
                JSON.toJSONString(view.getActionResult(), SerializerFeature.DisableCircularReferenceDetect));
        PushServiceHelper.push(message);
    }

}
