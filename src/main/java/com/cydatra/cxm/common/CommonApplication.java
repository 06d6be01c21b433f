package com.cydatra.cxm.common;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.cydatra.cxm.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The app's Context for the shared code: it wraps the Application given to init, so receivers,
 * system services, toasts and analytics all run on the application context.
 */
public class CommonApplication extends ContextWrapper {

    private static final String TAG = "CommonApplication";

    /**
     * Name of the manifest meta-data entry that holds the environment name.
     */
    private static final String META_ENV = "CXM_ENV";

    private static CommonApplication instance;

    private CommonApplication(Application application) {
        super(application);
    }

    /**
     * Called first in Application.onCreate; getInstance is null before it.
     */
    public static void init(Application application) {
        instance = new CommonApplication(application);
    }

    public static CommonApplication getInstance() {
        return instance;
    }

    /**
     * The environment name from the manifest meta-data, or "" when it is not there.
     */
    public String getEnv() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData.getString(META_ENV, "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, "getEnv fail.", e);
        }
        return "";
    }

    /**
     * True when the installed app is signed with Android's debug certificate.
     */
    public boolean isDebugSignature() {
        try {
            Signature[] signatures = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null) {
                return false;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                X509Certificate cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                if (cert.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isDebugSignature fail.", e);
        }
        return false;
    }

    /**
     * Screen width in pixels.
     */
    public int getWindowWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }
}
