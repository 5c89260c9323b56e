/*
 * Sends an init event and its error code to the registered callBack or, when none is set, to the
 * Unity object named by api.m_strCallbackName as one string, logging each step of the Unity path.
 */
package com.alvivan.voiceengine;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class IAlviVanCommonCallback {
    public static AlviVanCallBackInterface callBack = null;
    public static void onEvent(int event, int iErrorCode)
    {
        if(callBack == null)
        {
            // 作为unity项目导出使用
            Log.i("AlviVanApi", String.format("%s event:%d errorcode:%d  start", "IAlviVanCommonCallback", event, iErrorCode));
            // With no callback and no target name, the event is only logged and then dropped.
            if(api.m_strCallbackName == null || api.m_strCallbackName.equals(""))
            {
                Log.i("AlviVanApi", String.format("%s event:%d errorcode:%d  middle", "IAlviVanCommonCallback", event, iErrorCode));
                return;
            }

            String strParam = String.format("%d_%d", event, iErrorCode);
            UnityPlayer.UnitySendMessage(api.m_strCallbackName, "OnAlviVanInitEvent", strParam);
            Log.i("AlviVanApi", String.format("%s event:%d errorcode:%d  end", "IAlviVanCommonCallback", event, iErrorCode));
        }
        else
        {
            callBack.onInitEvent(event, iErrorCode);
        }
    }
}
