// Stand-in for the platform's GPT action interface: the assistant calls invokeAction and reads back the map.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
