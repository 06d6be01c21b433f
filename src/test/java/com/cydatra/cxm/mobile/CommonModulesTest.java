/*
 * Drives four of the app's native modules the way JavaScript would, through JsSide, and checks
 * what each leaves on the Robolectric device: resolved promise values and a log line, a downloaded
 * file and a started installer, text given to the speech engine, and a dial intent. Each test gets
 * a fresh JsSide from setUp, so its modules come from a newly made ReactApplicationContext. Work
 * that a module hands to another thread or to the main looper is waited for with JsSide.await,
 * which idles the main looper until the expected effect shows or five seconds pass.
 */
package com.cydatra.cxm.mobile;

import static com.cydatra.cxm.mobile.JsSide.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.cydatra.cxm.mobile.reactpackage.module.CusCallPhoneModule;
import com.cydatra.cxm.mobile.reactpackage.module.EnvNativeModule;
import com.cydatra.cxm.mobile.reactpackage.module.SpeechSynthesizeModule;
import com.cydatra.cxm.mobile.reactpackage.module.UpdaterNativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * cxmEnv, updater, SpeechSynthesize and the phone-call module.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonModulesTest {

    private Application app;
    private JsSide js;

    @Before
    public void setUp() throws Exception {
        // The application Robolectric created for this test; JsSide casts it to ReactApplication
        // to read its ReactNativeHost.
        app = RuntimeEnvironment.getApplication();
        js = new JsSide(app);
    }

    @Test
    public void env() {
        EnvNativeModule env = js.module("cxmEnv");
        List<Object> resolved = new ArrayList<>();
        // Both promises resolve into the same list and have a null reject; the expected string
        // means isDebug resolved false and getEnvName resolved "prod", in that order, before the
        // assertion ran.
        env.isDebug(new PromiseImpl(args -> resolved.add(args[0]), null));
        env.getEnvName(new PromiseImpl(args -> resolved.add(args[0]), null));
        assertEquals("[false, prod]", resolved.toString());
        env.reportError("TypeError: x is undefined");
        // ShadowLog keeps this test's log lines, so the error is checked by the exact message
        // logged under that tag.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("reportError: TypeError: x is undefined")));
    }

    /**
     * The package is downloaded into the app's files and handed to the installer; a failed
     * download is told to the user.
     */
    @Test
    public void updaterDownloadsAndOpensInstaller() throws Exception {
        byte[] apk = {'P', 'K', 3, 4};
        // Port 0 lets the system pick a free port, read back below; only /app.apk has a handler,
        // so any other path gets the server's not-found answer.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            exchange.getResponseBody().write(apk);
            exchange.close();
        });
        server.start();
        try {
            UpdaterNativeModule updater = js.module("updater");
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            updater.checkVersion(base + "/app.apk");
            Intent[] started = new Intent[1];
            // The download runs on its own thread and the installer is started from there, so the
            // test polls; getNextStartedActivity also removes the intent it returns, which is why
            // the intent is kept in the array.
            assertTrue(await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
            assertEquals(Intent.ACTION_VIEW, started[0].getAction());
            assertEquals("application/vnd.android.package-archive", started[0].getType());
            assertArrayEquals(apk, Files.readAllBytes(new File(app.getFilesDir(), "update.apk").toPath()));

            // This path has no handler, so the status is not 200; the download code then fails,
            // and the toast it posts to the main looper is run by await's idling.
            updater.checkVersion(base + "/missing.apk");
            assertTrue(await(() -> "下载失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void speechOnceEngineIsReady() {
        SpeechSynthesizeModule speech = js.module("SpeechSynthesize");
        // The engine is ready only when onInit is called by hand below, so both texts are asked
        // for before it is ready; after SUCCESS the last spoken text is the later one, and a text
        // asked for once the engine is ready is spoken at once.
        speech.speech("");
        speech.speech("收款100元");
        assertTrue(await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("收款100元", tts.getLastSpokenText());
        speech.speech("再来一单");
        assertEquals("再来一单", tts.getLastSpokenText());
    }

    @Test
    public void callPhoneOpensDialer() {
        CusCallPhoneModule phone = js.module("CusCallPhone");
        // An empty number starts nothing; each getNextStartedActivity call consumes one intent, so
        // the dial intent read next is the only one started.
        phone.callPhone("");
        assertNull(shadowOf(app).getNextStartedActivity());
        phone.callPhone("13800138000");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }
}
