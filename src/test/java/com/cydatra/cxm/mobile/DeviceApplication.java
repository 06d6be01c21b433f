package com.cydatra.cxm.mobile;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.zip.ZipOutputStream;

/**
 * MainApplication with what a device gives and Robolectric lacks: the app's native library folder
 * and package file that SoLoader reads, and a fresh process, so no singleton is left over from an
 * earlier start.
 */
public class DeviceApplication extends MainApplication {

    @Override
    public void onCreate() {
        try {
            File dir = new File(getCacheDir(), "device");
            File libs = new File(dir, "lib");
            File apk = new File(dir, "base.apk");
            libs.mkdirs();
            new ZipOutputStream(new FileOutputStream(apk)).close();
            ApplicationInfo info = getApplicationInfo();
            info.nativeLibraryDir = libs.getPath();
            info.sourceDir = apk.getPath();
            info.publicSourceDir = apk.getPath();
            for (String singleton : new String[]{"com.cydatra.cxm.print.BluetoothUtil.instance",
                    "com.cydatra.cxm.print.util.PrinterUtils.printerUtils", "com.cydatra.cxm.common.SessionData.instance",
                    "com.cydatra.cxm.mobile.util.TTSUtil.instance", "com.cydatra.cxm.mobile.util.MediaUtil.inst"}) {
                int dot = singleton.lastIndexOf('.');
                Field field = Class.forName(singleton.substring(0, dot)).getDeclaredField(singleton.substring(dot + 1));
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
