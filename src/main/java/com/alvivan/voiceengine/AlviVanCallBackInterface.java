/*
 * Receives engine events in Java: init and call events with an error code, one user's status
 * change, and the current member ids.
 */
package com.alvivan.voiceengine;

/**
 * Implemented by a Java caller and set on IAlviVanCommonCallback.callBack and
 * IAlviVanConferenceCallback.callBack to receive the engine's events.
 */
public interface AlviVanCallBackInterface {
    void onInitEvent(int event, int iErrorCode);

    void onCallEvent(int event, int iErrorCode);

    void OnCommonEventStatus(int event, String userId, int status);

    void OnMemberChangeMsg(String[] userIds);
}
