// Stand-in for the inventory module's real-time balance report parameter.
package kd.scmc.im.report.algox.realbal;

import kd.bos.orm.query.QFilter;

public class RealBalRptParam {
    private QFilter materialFs;

    public QFilter getMaterialFs() {
        return materialFs;
    }

    public void setMaterialFs(QFilter materialFs) {
        this.materialFs = materialFs;
    }
}
