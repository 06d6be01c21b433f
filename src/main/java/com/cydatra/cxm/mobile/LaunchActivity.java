/*
 * Hosts the React Native root component "app" in full screen. It shows a splash screen before the
 * React activity is created and pans the window, rather than resizing it, when the soft keyboard
 * opens. It hides the status bar on create and again on every resume, and reports each resume and
 * pause to Umeng analytics.
 */
package com.cydatra.cxm.mobile;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.umeng.analytics.MobclickAgent;

import org.devio.rn.splashscreen.SplashScreen;

public class LaunchActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The splash is shown before super.onCreate, so it is on screen before React starts
        // loading and rendering the root component.
        SplashScreen.show(this, true);
        super.onCreate(savedInstanceState);
        /** SOFT_INPUT_ADJUST_PAN是输入法中的确定完成键或得焦点的时候控件不会被挡住 **/
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume because Android clears SYSTEM_UI_FLAG_FULLSCREEN on its own,
        // for example when the user pulls the status bar down or leaves the activity.
        setStatus();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void setStatus() {
        /** 隐藏状态栏 **/
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "app";
    }
}
