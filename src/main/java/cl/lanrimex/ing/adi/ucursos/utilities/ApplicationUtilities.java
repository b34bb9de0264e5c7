package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

/**
 * Facts about the installed app, and the address of the portal it talks to.
 */
public class ApplicationUtilities {

    /**
     * Default preference that, when set (as "http://127.0.0.1:8080"), replaces scheme://host of
     * the portal's URLs.
     */
    private static final String KEY_SERVER_URL = "server_url";

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * User-Agent sent with every API request, for example "Ucampus/v1.0.0-android (1; Android 15)".
     */
    public static String getUserAgentApi(Context context) {
        return "Ucampus/" + getVersionName(context) + " (" + getVersionCode(context)
                + "; Android " + Build.VERSION.RELEASE + ")";
    }

    public static String getServerUrl(Context context, String url) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SERVER_URL, null);
        return TextUtils.isEmpty(server) ? url : url.replaceFirst("^[a-z]+://[^/]+", server);
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
