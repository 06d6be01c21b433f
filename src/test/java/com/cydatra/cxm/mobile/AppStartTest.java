package com.cydatra.cxm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;

import com.cydatra.cxm.common.CommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithEnvChannel() {
        assertEquals("prod", CommonApplication.getInstance().getEnv());
        assertTrue(ShadowLog.getLogsForTag("UMConfigure").stream().anyMatch(l -> l.msg.contains("channel: prod")));
    }

    @Test
    public void launchActivityShowsFullScreenSplash() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        LaunchActivity activity = controller.get();
        assertEquals("app", activity.getMainComponentName());
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        controller.pause();
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").stream().anyMatch(l -> l.msg.equals("onPause: " + LaunchActivity.class.getName())));
    }
}
