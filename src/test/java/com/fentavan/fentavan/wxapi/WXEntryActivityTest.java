/*
 * Checks that WXEntryActivity forwards a WeChat sign-in result to Unity. deliver() builds a
 * SendAuth response and sends it through the OpenSDK channel as WeChat would. It then takes the
 * intent Robolectric recorded and starts the activity with it while capturing standard output,
 * where UnityPlayer.UnitySendMessage prints each message. The two tests look for the expected line
 * in that output.
 */
package com.fentavan.fentavan.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Plays the WeChat app: sends an auth result through the OpenSDK's channel, then opens the activity with it. */
    private String deliver(int errCode, String code) {
        Application app = RuntimeEnvironment.getApplication();
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        // WeChat answers the manifest's package; with no APK, Robolectric gives the app a default package name.
        args.targetPkgName = "com.fentavan.fentavan";
        args.bundle = bundle;
        // The channel must accept the message. Robolectric then records the started intent instead
        // of running it, and that intent must name WXEntryActivity.
        assertTrue(MMessageActV2.send(app, args));
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), sent.getComponent().getClassName());

        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on so each printed line is in the buffer before it is read back.
        System.setOut(new PrintStream(out, true));
        try {
            // setup() creates, starts and resumes the activity, which must have called finish
            // after handling the response.
            WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, sent).setup().get();
            assertTrue(activity.isFinishing());
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    @Test
    public void anAcceptedSignInHandsTheCodeToUnity() {
        String out = deliver(BaseResp.ErrCode.ERR_OK, "code-42");
        assertTrue(out, out.contains("UnitySendMessage LoginFlowManager.GotWeChatCode(code-42)"));
    }

    @Test
    public void aCancelledSignInHandsNothingOn() {
        // Even with a code set, a cancelled result must send no Unity message at all.
        String out = deliver(BaseResp.ErrCode.ERR_USER_CANCEL, "code-7");
        assertFalse(out, out.contains("UnitySendMessage"));
    }
}
