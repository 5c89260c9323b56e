/*
 * Passes call events, per-user status changes and member-change lists to callBack, or to Unity
 * through UnitySendMessage on the object named by api.m_strCallbackName when callBack is null.
 * Each method checks callBack first, so once it is set, no events go to Unity. If neither is set,
 * events are dropped without logging.
 */
package com.alvivan.voiceengine;

import com.unity3d.player.UnityPlayer;

public class IAlviVanConferenceCallback {
    public static AlviVanCallBackInterface callBack = null;
    public static void onEvent(int event, int iErrorCode)
    {
        if(callBack == null)
        {
            // 作为unity项目导出使用
            if(api.m_strCallbackName == null || api.m_strCallbackName.equals(""))
            {
                return;
            }

            String strParam = String.format("%d_%d", event, iErrorCode);
            UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnAlviVanCallEvent", strParam);

        }
        else
        {
            callBack.onCallEvent(event, iErrorCode);
        }
    }

    public static void OnCommonEventStatus(int event, String userId, int status){
        if(callBack == null) {
            // Unity导出项目,通过统一接口转发消息
            if (api.m_strCallbackName == null || api.m_strCallbackName.equals("")) {
                return;
            }

            // The fields are joined with commas. For example, event 3, user "u1" and status 1 give
            // "3,u1,1".
            String strParam = String.format("%d,%s,%d", event, userId, status);
            UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnCommonStatusEvent", strParam);
        }else {
            callBack.OnCommonEventStatus(event, userId, status);
        }
    }

    public static void OnMemberChangeMsg(String strUserIDs){
        if(callBack == null) {
            // Unity导出项目,通过统一接口转发消息
            if (api.m_strCallbackName == null || api.m_strCallbackName.equals("")) {
                return;
            }

            UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnMemberChangeEvent", strUserIDs);
        }else {
            // Unity receives the raw comma-separated string, but the Java callback receives it
            // split into an ID array. For example, "a,b" becomes ["a","b"].
            String[] idlist = strUserIDs.split(",");    //以逗号作为分隔符分割字符串

            callBack.OnMemberChangeMsg(idlist);
        }
    }
}
