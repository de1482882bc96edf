// Stand-in for the platform's portal helper: asks the view's client to switch to an app's tab.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.form.FormView;

public class OpenPageUtils {
    public static void openAppTab(String appId, String menuId, Map<String, Object> params, IFormView view) {
        ((FormView) view).addAction("openAppTab", appId);
    }
}
