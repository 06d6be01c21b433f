/*
 * Builds, with no JavaScript engine, the native modules the app registers for JavaScript, and lets
 * tests call them by their JS names. The constructor copies the host's package list, wires a
 * ReactApplicationContext to a mocked CatalystInstance whose device event emitter appends
 * "name:payload" to events, then asks only PrintPackage and CommonPackage for their modules.
 * module looks a module up by name; collect and await are static helpers that tests use for JS
 * callbacks and for work finished on the main looper.
 */
package com.cydatra.cxm.mobile;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.app.Application;
import android.os.Looper;

import com.cydatra.cxm.mobile.reactpackage.CommonPackage;
import com.cydatra.cxm.mobile.reactpackage.PrintPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the JavaScript side does here, where its engine cannot run: takes the packages from the
 * app's own ReactNativeHost, makes the native modules of PrintPackage and CommonPackage on a
 * ReactApplicationContext, and records the events they send ("name:payload").
 */
public class JsSide {

    public final List<ReactPackage> packages;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    /**
     * Modules may emit from background threads while a test reads this list, so a copy-on-write
     * list is used.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public JsSide(Application app) throws ReflectiveOperationException {
        ReactNativeHost host = ((ReactApplication) app).getReactNativeHost();
        // getPackages is called by reflection with access forced; its result is copied, so later
        // changes to packages leave the list the host returned untouched.
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        packages = new ArrayList<>((List<ReactPackage>) getPackages.invoke(host));

        ReactApplicationContext context = new ReactApplicationContext(app);
        CatalystInstance catalyst = mock(CatalystInstance.class);
        // initializeWithInstance reads the queue configuration, so the mock returns one instead of
        // null.
        when(catalyst.getReactQueueConfiguration()).thenReturn(mock(ReactQueueConfiguration.class));
        RCTDeviceEventEmitter emitter = (name, data) -> events.add(name + ":" + data);
        when(catalyst.getJSModule(RCTDeviceEventEmitter.class)).thenReturn(emitter);
        context.initializeWithInstance(catalyst);
        // Modules are keyed by getName, the name JS uses; a later module with the same name
        // replaces an earlier one, and insertion order is kept for printing.
        for (ReactPackage reactPackage : packages) {
            if (reactPackage instanceof PrintPackage || reactPackage instanceof CommonPackage) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // Unchecked: an unknown name gives null, and asking for the wrong type fails with
        // ClassCastException where the result is assigned.
        return (T) modules.get(name);
    }

    /**
     * A JS callback that keeps the first argument of each call.
     */
    public static Callback collect(List<Object> into) {
        // Reads args[0], so a call with no arguments throws.
        return args -> into.add(args[0]);
    }

    /**
     * Runs the main looper until the condition holds, as a device's main thread would; false
     * after five seconds.
     */
    public static boolean await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first runs whatever other threads posted to the main thread, so the condition
            // sees its effects; a condition that is already true returns on the first round with
            // no sleep.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait reports false, as on timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
