// Stand-in for the platform's push service: the messages are kept for the host to show.
package kd.bos.servicehelper.pushMessage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    private static final List<PushMessage> PUSHED = new ArrayList<>();

    public static synchronized void push(PushMessage message) {
        PUSHED.add(message);
    }

    /** The messages pushed since the last call. */
    public static synchronized List<PushMessage> takePushed() {
        List<PushMessage> pushed = new ArrayList<>(PUSHED);
        PUSHED.clear();
        return pushed;
    }
}
