/*
 * Receives the result of a WeChat sign-in and passes the granted code on to Unity. onCreate builds
 * the WeChat API object and hands it the launching intent, and the SDK then calls back onResp or
 * onReq. On success the code is kept in a static field and sent to the GotWeChatCode method of the
 * LoginFlowManager Unity object. After any response the activity finishes itself.
 */
package com.fentavan.fentavan.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    //AppID from WeChat
    public static final String API_ID = "YOUR_WECHAT_APP_ID";
    public IWXAPI api;

    /**
     * Static, so the last code received stays readable after this activity closes, and it keeps
     * its earlier value after a cancel, a denial or a failure.
     */
    public static String code;
    //code reciever constructor
    public WXEntryActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("Unity : WXEntryActivity onCreate");

        //register this class as API listener
        api = WXAPIFactory.createWXAPI(this, API_ID, false);
        // Passes the intent that launched this activity to the SDK, which dispatches its content
        // to onReq or onResp below.
        api.handleIntent(getIntent(), this);
    }



    //TODO ERROR HANDLING W/ CALLBACK
    @Override
    public void onResp(BaseResp baseResp) {

        System.out.println("Unity : we maaaade it");
        System.out.println("Unity : " + baseResp.toString());

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                System.out.println("User canceled WeChat auth");
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                System.out.println("User denied WeChat auth");
                break;

            //Where the code is piped.
            case BaseResp.ErrCode.ERR_OK:

                try {

                    // The cast assumes an auth response, so any other response type throws here
                    // and is caught below, and then no code is stored or sent.
                    SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;

                    code = sendAuthResp.code;

                    System.out.println("Unity : no error detected, code is " + sendAuthResp.code);
                    // Unity receives the code as a string message addressed by GameObject name and
                    // method name, so both names must match the Unity scene.
                    UnityPlayer.UnitySendMessage("LoginFlowManager", "GotWeChatCode", code);

                } catch (Exception e) {
                    System.out.println("Exception while parsing WeChat code");
                }
                break;

            default:
                break;
        }
        // Runs after every branch, so the activity closes whether the sign-in succeeded, was
        // refused or failed.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }



}
