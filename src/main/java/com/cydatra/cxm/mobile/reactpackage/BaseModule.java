/*
 * Gives the app's React Native modules two helpers. sendEvent pushes a named event with a payload
 * to JavaScript through the device event emitter. parseArray turns a bridge ReadableArray into a
 * typed Java array. The printer controller calls sendEvent from its connection and discovery
 * listeners, and the print module uses parseArray to read table column widths and rows.
 */
package com.cydatra.cxm.mobile.reactpackage;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseModule extends ReactContextBaseJavaModule {

    public BaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * JavaScript listeners subscribe by eventName; the printer controller passes plain strings as
     * params, but any bridge-compatible value can be sent.
     */
    protected void sendEvent(String eventName, Object params) {
        this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * A null or empty input yields a zero-length array of the caller's type, which callers get by
     * leaving out the varargs parameter.
     */
    protected <T> T[] parseArray(ReadableArray readableArray, T... emptyArray) {
        ArrayList arrayList = readableArray.toArrayList();
        if (arrayList == null || arrayList.isEmpty()) {
            return emptyArray;
        }

        // the element type of the first entry decides the array type
        ReadableType firstType = readableArray.getType(0);
        T[] resultArray;
        if (ReadableType.Number == firstType) {
            // Numbers are read with getInt, so every entry becomes an Integer and fractions are
            // truncated; for example, JS [16, 24] becomes Integer[]{16, 24}. All entries must
            // share the first entry's type, or the getter for a mismatched later entry fails.
            resultArray = (T[]) new Integer[readableArray.size()];
        } else if (ReadableType.Boolean == firstType) {
            resultArray = (T[]) new Boolean[readableArray.size()];
        } else if (ReadableType.Map == firstType) {
            resultArray = (T[]) new HashMap[readableArray.size()];
        } else if (ReadableType.Array == firstType) {
            resultArray = (T[]) new ArrayList[readableArray.size()];
        } else {
            // A String or any other first type, including Null, falls back to String[], and each
            // entry is then read with getString.
            resultArray = (T[]) new String[readableArray.size()];
        }
        for (int i = 0; i < readableArray.size(); i++) {
            resultArray[i] = (T) ((ReadableType.Number == firstType) ? (Object) readableArray.getInt(i)
                    : (ReadableType.Boolean == firstType) ? (Object) readableArray.getBoolean(i)
                    : (ReadableType.Map == firstType) ? readableArray.getMap(i).toHashMap()
                    : (ReadableType.Array == firstType) ? readableArray.getArray(i).toArrayList() : readableArray.getString(i));
        }
        // The cast to T[] is unchecked, so the caller's declared type must match the array chosen
        // above. For example, `String[] rows = parseArray(x)` with numeric entries gets an
        // Integer[] and throws ClassCastException at the caller's assignment.
        return resultArray;
    }
}
