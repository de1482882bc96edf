// The example: plays the platform for the project's plug-ins on the stand-in host. Loads a data file, then reads
// commands from standard input, one a line (# starts a comment):
//   action CLASS ACTION PARAMS_JSON   calls kd.scmc.im.ai.action.CLASS and prints the returned map as JSON
//   open CLASS PARAMS_JSON            opens a form with plug-in kd.scmc.im.ai.formplugin.CLASS and these custom params
//   click ROW FIELD                   clicks the hyperlink FIELD in row ROW of the last opened form's grid entryentity
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.host.HostDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class Main {
    /** The forms that the project's plug-ins serve, as the project names them. */
    private static final Map<String, String> FORMS = Map.of(
            "ImAllInvInfoDisplayFormPlugin", "im_allinvdisplay",
            "ImReserveDisplayListPlugin", "msmod_reserve_record",
            "ImPurOrderDisplayListPlugin", "pm_purorderbill",
            "ImMftOrderDisplayListPlugin", "pom_mftorder",
            "ImRealTimeRptPlugin", "im_real_bal_rpt",
            "ImTransferApplyCreatePlugin", "im_transapply");

    private static FormView lastOpened;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Main DATA_FILE < commands");
            System.exit(2);
        }
        HostDatabase.loadFile(args[0]);
        FormShowParameter root = new FormShowParameter();
        root.setFormId("root");
        root.setPageId("root");
        FormView.open(root);
        FormView.takeOpened();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line.split("\\s+", line.startsWith("action") ? 4 : 3));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private static void run(String[] words) throws Exception {
        switch (words[0]) {
            case "action":
                Object action = Class.forName("kd.scmc.im.ai.action." + words[1]).getDeclaredConstructor().newInstance();
                Map<String, String> params = params(words.length > 3 ? words[3] : "{}");
                print(action instanceof IGPTFormAction ? ((IGPTFormAction) action).invokeAction("root", words[2], params)
                        : ((IGPTAction) action).invokeAction(words[2], params));
                break;
            case "open":
                lastOpened = FormView.open(showParameter(words[1], words.length > 2 ? words[2] : "{}"));
                printOpened();
                break;
            case "click":
                EntryGrid grid = lastOpened.getControl("entryentity");
                grid.hyperLinkClick(words[2], Integer.parseInt(words[1]));
                printOpened();
                PushServiceHelper.takePushed().forEach(message -> System.out.println("pushed: " + message));
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    private static FormShowParameter showParameter(String pluginName, String customParams) throws Exception {
        Class<?> plugin = Class.forName("kd.scmc.im.ai.formplugin." + pluginName);
        FormShowParameter parameter;
        if (AbstractListPlugin.class.isAssignableFrom(plugin)) {
            parameter = new ListShowParameter();
            ((ListShowParameter) parameter).setBillFormId(FORMS.get(pluginName));
        } else {
            parameter = AbstractReportFormPlugin.class.isAssignableFrom(plugin) ? new ReportShowParameter() : new FormShowParameter();
            parameter.setFormId(FORMS.getOrDefault(pluginName, pluginName));
        }
        params(customParams).forEach(parameter::setCustomParam);
        parameter.addCustPlugin(plugin.getName());
        return parameter;
    }

    /** The action's or form's params: a value that is not a string is passed as its JSON text. */
    private static Map<String, String> params(String json) {
        Map<String, String> params = new HashMap<>();
        JSON.parseObject(json).forEach((key, value) -> params.put(key, value instanceof String ? (String) value : JSON.toJSONString(value, SerializerFeature.WriteMapNullValue)));
        return params;
    }

    private static void printOpened() {
        FormView.takeOpened().forEach(view -> print(view.describe()));
    }

    private static void print(Object value) {
        System.out.println(JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }
}
