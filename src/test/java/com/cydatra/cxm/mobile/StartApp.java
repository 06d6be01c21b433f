package com.cydatra.cxm.mobile;

import com.cydatra.cxm.common.CommonApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, under Robolectric (README: "Start the app"): the manifest's
 * MainApplication, then LaunchActivity through resume. JavaScript cannot run here, so it then does
 * the JS side's part: the native modules of the app's own packages, by the names JS calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getSuperclass().getSimpleName()
                + ", environment \"" + CommonApplication.getInstance().getEnv() + "\"");
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        System.out.println("Resumed " + activity.getClass().getSimpleName() + " (component \""
                + activity.getMainComponentName() + "\"), splash showing: " + ShadowDialog.getLatestDialog().isShowing());
        System.out.println("(React Native then fails to load its JS engine on its own thread: its native libraries are Android builds)");
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        System.out.println("ReactNativeHost packages: " + js.packages.size());
        js.modules.forEach((name, module) -> System.out.println("  NativeModules." + name + " -> " + module.getClass().getSimpleName()));
    }
}
