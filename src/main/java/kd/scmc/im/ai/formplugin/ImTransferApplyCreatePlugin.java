/*
 * Pre-fills a new transfer application from a JSON map passed in the "billInfo" show parameter.
 * After the data is created, the form makes sure the entry has a first row. It then sets the
 * transfer type and copies the in-organization, out-organization, material, auxiliary property and
 * warehouse onto the header or onto row 0. The material id is not used directly: it is matched as
 * a master id against the inventory info data of the in-organization. The model leaves init state
 * before these values are set and returns to it in a finally block.
 */
package kd.scmc.im.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * ChatAI-库存管理-调拨申请-单据-调拨申请单创建
 * 
 */
public class ImTransferApplyCreatePlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(ImTransferApplyCreatePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.setDefaultValue();
    }

    /**
     * The model leaves init state first, and beginInit in finally restores that state whatever
     * happens in between.
     */
    private void setDefaultValue() {
        this.getModel().endInit();
        try {
            // 页面加载时，判断调拨单是否存在单据体，如果不存在，则创建新行
            int count = this.getModel().getEntryRowCount("billentry");
            // Later setValue calls write to row index 0, so this makes sure that row exists.
            if (count <= 0) {
                this.getModel().createNewEntryRow("billentry");
            }
            String billInfo = (String) this.getView().getFormShowParameter().getCustomParam("billInfo");
            if (StringUtils.isNotBlank(billInfo)) {
                HashMap<String, String> billMap = (HashMap<String, String>) SerializationUtils.fromJsonString(billInfo, Map.class);
                // The transfer type is set whenever billInfo is given, even if none of its other
                // keys are present.
                this.getModel().setValue("transtype", "B");//默认调拨类型
                String inOrg = billMap.get("inOrg");
                if (StringUtils.isNotBlank(inOrg)) {
                    // The in-organization fills both the header "org" field and "inorg" on row 0.
                    this.getModel().setValue("org", Long.parseLong(inOrg));//默认申请库存组织为调入组织
                    this.getModel().setValue("inorg", Long.parseLong(inOrg), 0);//默认调入组织为调入组织
                    String material = billMap.get("material");
                    if (StringUtils.isNotBlank(material)) {
                        // The material is looked up only when an in-organization is given, because
                        // the lookup filter is built for that organization.
                        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo",
                                Long.parseLong(inOrg));
                        baseDataFilter = baseDataFilter.and("masterid", "=", Long.parseLong(material));
                        DynamicObject materialInfo = BusinessDataServiceHelper.loadSingleFromCache(
                                "bd_materialinventoryinfo", "id,name", baseDataFilter.toArray());
                        // If no inventory info matches the material and organization, the material
                        // field is left empty.
                        if (materialInfo != null) {
                            this.getModel().setValue("material", materialInfo.getLong("id"), 0);//物料
                        }
                    }
                }
                String outOrg = billMap.get("outOrg");
                if (StringUtils.isNotBlank(outOrg)) {
                    // The out-organization is set on the header field, without a row index.
                    this.getModel().setValue("outorg", Long.parseLong(outOrg));//默认调出组织
                }
                String auxpty = billMap.get("auxpty");
                if (StringUtils.isNotBlank(auxpty)) {
                    this.getModel().setValue("auxpty", Long.parseLong(auxpty), 0);//默认辅助属性
                }
                String outWarehouse = billMap.get("warehouse");
                if (StringUtils.isNotBlank(outWarehouse)) {
                    this.getModel().setValue("warehouse", Long.parseLong(outWarehouse), 0);//调出仓库
                }
            }
        } catch (Exception ex) {
            // A bad id string, such as a non-numeric "warehouse", is logged here, and any values
            // set before it stay in place.
            logger.error(ex);
        } finally {
            this.getModel().beginInit();
        }
    }
}
