/*
 * Checks how each engine event is routed. With an empty receiver name nothing is sent. With a name
 * and no Java callback, the event goes to Unity through UnitySendMessage. Once a Java callback is
 * set, the event goes there instead. Unity messages are read back from ShadowLog and Java calls
 * from a recorded list.
 */
package com.alvivan.voiceengine;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
    /**
     * Each Java callback appends one line in call order, so the list also shows that no event
     * arrived twice.
     */
    private final List<String> calls = new ArrayList<>();

    private final AlviVanCallBackInterface javaCallback = new AlviVanCallBackInterface() {
        public void onInitEvent(int event, int iErrorCode) {
            calls.add("init " + event + " " + iErrorCode);
        }

        public void onCallEvent(int event, int iErrorCode) {
            calls.add("call " + event + " " + iErrorCode);
        }

        public void OnCommonEventStatus(int event, String userId, int status) {
            calls.add("status " + event + " " + userId + " " + status);
        }

        public void OnMemberChangeMsg(String[] userIds) {
            calls.add("members " + Arrays.asList(userIds));
        }
    };

    @After
    public void clear() {
        // The callbacks and the receiver name are static, so without this reset they would carry
        // into the next test.
        IAlviVanCommonCallback.callBack = null;
        IAlviVanConferenceCallback.callBack = null;
        api.m_strCallbackName = null;
    }

    /** Sends with no receiver name, then to Unity, then with a Java callback set. */
    private void route(Consumer<AlviVanCallBackInterface> setCallBack, Runnable send, String unity, String java) {
        api.m_strCallbackName = "";
        send.run();
        api.m_strCallbackName = "Receiver";
        send.run();
        setCallBack.accept(javaCallback);
        send.run();

        // One log entry across three sends proves that the empty name sent nothing, and that the
        // Java callback replaced Unity rather than being added to it.
        assertEquals(List.of(unity), ShadowLog.getLogsForTag("UnityPlayer").stream()
                .map(log -> log.msg).collect(Collectors.toList()));
        // Likewise, a single call proves that the first two sends never reached Java.
        assertEquals(List.of(java), calls);
    }

    @Test
    public void initEvent() {
        route(c -> IAlviVanCommonCallback.callBack = c, () -> IAlviVanCommonCallback.onEvent(3, 0),
                "Receiver.OnAlviVanInitEvent(3_0)", "init 3 0");
    }

    @Test
    public void callEvent() {
        route(c -> IAlviVanConferenceCallback.callBack = c, () -> IAlviVanConferenceCallback.onEvent(7, 2),
                "Receiver.OnAlviVanCallEvent(7_2)", "call 7 2");
    }

    @Test
    public void statusEvent() {
        route(c -> IAlviVanConferenceCallback.callBack = c,
                () -> IAlviVanConferenceCallback.OnCommonEventStatus(5, "abc", 1),
                "Receiver.OnCommonStatusEvent(5,abc,1)", "status 5 abc 1");
    }

    @Test
    public void memberChange() {
        // Unity gets the comma-separated string as it is, while Java gets it split into three ids.
        route(c -> IAlviVanConferenceCallback.callBack = c,
                () -> IAlviVanConferenceCallback.OnMemberChangeMsg("a,b,c"),
                "Receiver.OnMemberChangeEvent(a,b,c)", "members [a, b, c]");
    }
}
