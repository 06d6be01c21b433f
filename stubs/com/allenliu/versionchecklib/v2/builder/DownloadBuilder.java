package com.allenliu.versionchecklib.v2.builder;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the AllenVersionChecker library's DownloadBuilder. executeMission downloads the
 * package on a background thread into the app's own files, then opens the system installer for it
 * through the app's FileProvider (authority: package name + ".versionProvider"). It always
 * downloads at once and shows no notification or progress dialog; a failed download is told to
 * the user in a toast when the fail dialog was asked for.
 */
public class DownloadBuilder {

    private static final String TAG = "DownloadBuilder";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    private final UIData uiData;
    private boolean showDownloadFailDialog;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    public DownloadBuilder setDirectDownload(boolean directDownload) {
        return this;
    }

    public DownloadBuilder setShowNotification(boolean showNotification) {
        return this;
    }

    public DownloadBuilder setShowDownloadingDialog(boolean showDownloadingDialog) {
        return this;
    }

    public DownloadBuilder setShowDownloadFailDialog(boolean showDownloadFailDialog) {
        this.showDownloadFailDialog = showDownloadFailDialog;
        return this;
    }

    public void executeMission(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            File apk = new File(app.getFilesDir(), "update.apk");
            try {
                download(uiData.getDownloadUrl(), apk);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "download fail: " + uiData.getDownloadUrl(), e);
                if (showDownloadFailDialog) {
                    new Handler(Looper.getMainLooper()).post(
                            () -> Toast.makeText(app, "下载失败，请稍后重试", Toast.LENGTH_LONG).show());
                }
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(FileProvider.getUriForFile(app, app.getPackageName() + ".versionProvider", apk), APK_TYPE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            app.startActivity(intent);
        }, "version-download").start();
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
