/*
 * Robolectric tests of what app start leaves behind: the env read from the manifest, analytics set
 * up on that env, the speech engine created, the launch screen's window setup and analytics hooks,
 * and the full package and module lists.
 */
package com.cydatra.cxm.mobile;

import static com.cydatra.cxm.mobile.JsSide.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.cydatra.cxm.common.CommonApplication;
import com.cydatra.cxm.mobile.reactpackage.CommonPackage;
import com.cydatra.cxm.mobile.reactpackage.PrintPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Needs an exact message under the tag among the lines Robolectric captured; a partial match
     * fails.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void appStartsServicesAndAnalyticsOnEnvChannel() {
        // getEnv reads manifest meta-data, so the test manifest must carry prod, and the next line
        // expects the same value as the analytics channel.
        assertEquals("prod", CommonApplication.getInstance().getEnv());
        assertTrue(logged("UMConfigure", "init appKey: YOUR_UMENG_APP_KEY, channel: prod, deviceType: 1"));
        // Polled because the engine is created on a background thread and may not exist yet.
        assertTrue("speech engine started", await(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null));
    }

    @Test
    public void launchActivityShowsFullScreenSplash() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertTrue("splash", ShadowDialog.getLatestDialog().isShowing());
        assertEquals("app", activity.getMainComponentName());
        // Only the adjust bits are compared, so other soft input flags on the window do not affect
        // the check.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN,
                activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        // Compared exactly, so any other system UI flag set on the decor view fails the test.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility());
        assertTrue(logged("MobclickAgent", "onResume: " + LaunchActivity.class.getName()));
        // Pausing the controller drives onPause, which must log its own line.
        controller.pause();
        assertTrue(logged("MobclickAgent", "onPause: " + LaunchActivity.class.getName()));
    }

    @Test
    public void hostListsEveryPackageAndTheirModules() throws Exception {
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        // Indexes 11 and 12 below are the last two of the 13 packages.
        assertEquals(13, js.packages.size());
        assertTrue(js.packages.get(11) instanceof PrintPackage);
        assertTrue(js.packages.get(12) instanceof CommonPackage);
        // Exactly these six names in this order; btPrinter comes before btController because of
        // the order PrintPackage lists them in.
        assertEquals(Arrays.asList("btPrinter", "btController", "cxmEnv", "updater", "SpeechSynthesize", "CusCallPhone"),
                Arrays.asList(js.modules.keySet().toArray()));
    }
}
