// Stand-in for the platform's GPT form action interface: like IGPTAction, called with the page it runs on.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTFormAction {
    Map<String, String> invokeAction(String pageID, String action, Map<String, String> params);
}
