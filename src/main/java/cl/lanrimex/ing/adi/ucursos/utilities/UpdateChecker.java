/*
 * Checks whether a newer app version has been published and, if so, offers the user a dialog
 * linking to the store. check reads a postpone timestamp from private shared preferences and, once
 * more than 24 hours have passed, makeCheckRequest sends an asynchronous HTTP request. Its
 * callback parses the JSON body and hands it to checkAndNotify, which compares the minimum SDK and
 * version code before showDialogForUpdate builds the dialog and shows it on the UI thread. Either
 * dialog button stores the current time through rememberTomorrow, so checks are skipped for the
 * next day. One shared instance holds the single OkHttpClient.
 */
package cl.lanrimex.ing.adi.ucursos.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for checking if a new version has been published.
 */
public class UpdateChecker {
    private static final String LOG_TAG = "UpdateChecker";
    /**
     * Measured in seconds, like the timestamps that check and rememberTomorrow derive by dividing
     * milliseconds by 1000.
     */
    private static final long DELTA_24H = 24 * 3600L;
    private static final String KEY_UPDATECHECKER = "updatechecker";
    private static final String KEY_LAST_REMEMBER_TOMORROW = "updatechecker_remember_tomorrow";
    private static final String KEY_MIN_SDK = "android_min_sdk";
    private static final String KEY_VERSION_CODE = "android_version_code";
    private static final String KEY_VERSION_NAME = "android_version_name";
    private static final String CHECK_URL_STRING = "https://ucampus.example/api/0/kernel/version.json";
    private static final String GOOGLE_PLAY_URI =  "market://details?id=%s";
    private static final String GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id=%s";

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * OkHttpClient.
     */
    private static UpdateChecker INSTANCE;

    private OkHttpClient okHttpClient;

    private UpdateChecker(){
        this.okHttpClient = new OkHttpClient();
    }

    /**
     * Shared singleton Instance
     * @return Shared instance
     */
    public static UpdateChecker getInstance(){
        if (INSTANCE == null){
            INSTANCE = new UpdateChecker();
        }
        return INSTANCE;
    }

    /**
     * Instantiates a HTTP request that checks if a new version has been published,
     * unless the user postponed it less than 24 hours ago. Uses the OkHttp Library.
     * @param activityRunning The Activity calling the update checker.
     */
    public void check(final ActivityRunningInterface activityRunning){
        final SharedPreferences sharedPreferences = getSharedPreferences(activityRunning);
        if (sharedPreferences == null){
            return;
        }

        // A missing key yields 0, so the first check always passes the 24-hour test. Example: with
        // postpone at 1000 s and now at 87401 s the difference is 86401, so a request is made; at
        // 87400 s it is exactly 86400 and, because the test is strictly greater, nothing is sent.
        long postpone = sharedPreferences.getLong(KEY_LAST_REMEMBER_TOMORROW, 0);
        long currentTime = System.currentTimeMillis() / 1000;

        if (currentTime - postpone > DELTA_24H){
            makeCheckRequest(activityRunning);
        }
    }

    /**
     * Creates a new HTTP Call that fetches the latest published version metadata.
     * @param activityRunning activity running instance
     */
    private void makeCheckRequest(final ActivityRunningInterface activityRunning){
        // Returns without touching the network when there is no activity or the device is offline;
        // no postpone time is stored, so the next check tries again.
        if (activityRunning.getActivity() == null){
            return;
        }

        if (!NetworkUtilities.isConnected(activityRunning.getActivity())){
            return;
        }

        // The final URL comes from ApplicationUtilities.getServerUrl, so the host actually
        // contacted depends on that method and not only on CHECK_URL_STRING.
        Request request = new Request.Builder()
                .addHeader("User-Agent", ApplicationUtilities.getUserAgentApi(activityRunning.getActivity().getApplicationContext()))
                .url(ApplicationUtilities.getServerUrl(activityRunning.getActivity(), CHECK_URL_STRING))
                .build();

        Call httpCall = okHttpClient.newCall(request);
        // enqueue delivers callbacks on an OkHttp background thread, which is why
        // showDialogForUpdate later posts its dialog to the UI thread.
        httpCall.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Failures are only logged: there is no retry and no postpone timestamp, so the
                // next check call sends a new request.
                Log.e(LOG_TAG, "HTTP Request onFailure");
            }

            @Override
            public void onResponse(final Response response) throws IOException {
                try {
                    // Non-2xx responses are ignored (their body is closed), and the body must be
                    // a JSON object.
                    if (response.isSuccessful()){
                        // Calling string() reads the whole body and closes it, so only the
                        // unsuccessful branch closes the body explicitly.
                        JSONObject jsonObject = new JSONObject(response.body().string());

                        UpdateChecker.checkAndNotify(activityRunning, jsonObject);
                    } else {
                        response.body().close();
                    }

                }catch (IOException | JSONException e) {
                    // Unreadable response: skip the check silently
                }
            }}
        );
    }

    /**
     * Checks data and creates notification, if possible.
     * @param activityRunning instance where the Activity is running
     * @param jsonObject metadata to notify the user.
     */
    private static void checkAndNotify(ActivityRunningInterface activityRunning, JSONObject jsonObject){
        if (activityRunning.getActivity() == null){
            return;
        }

        int currentSDK = Build.VERSION.SDK_INT;
        int currentCode = ApplicationUtilities.getVersionCode(activityRunning.getActivity().getApplicationContext());
        String currentName = ApplicationUtilities.getVersionName(activityRunning.getActivity().getApplicationContext());
        // The defaults make missing fields harmless: an absent code becomes MIN_VALUE, so
        // currentCode < desiredCode is false, and an absent minimum SDK becomes MAX_VALUE, so the
        // SDK test returns early.
        int desiredCode = jsonObject.optInt(KEY_VERSION_CODE, Integer.MIN_VALUE);
        int desiredMinSDK = jsonObject.optInt(KEY_MIN_SDK, Integer.MAX_VALUE);
        String desiredName = jsonObject.optString(KEY_VERSION_NAME);

        if (currentSDK < desiredMinSDK){
            return;
        }

        if (currentCode < desiredCode){
            // Only a trailing "-android" and a leading "v" are stripped; for example,
            // "v2.3.1-android" becomes "2.3.1".
            String cleanCurrentName = currentName.replaceAll("-android$", "").replaceAll("^v", "");
            // The format receives the cleaned current name and then the published name as its two
            // arguments.
            String message = String.format(Locale.getDefault(),
                    activityRunning.getActivity().getApplicationContext().getString(R.string.updatechecker_new_version),
                    cleanCurrentName,
                    desiredName
            );

            showDialogForUpdate(activityRunning, message);
        }
    }

    /**
     * Stores the current time in seconds as the postpone mark that check compares against.
     */
    private static void rememberTomorrow(ActivityRunningInterface activityRunning){
        SharedPreferences sharedPreferences = getSharedPreferences(activityRunning);
        if (sharedPreferences == null){
            return;
        }

        sharedPreferences.edit()
                .putLong(KEY_LAST_REMEMBER_TOMORROW, System.currentTimeMillis() / 1000)
                .apply();
    }

    /**
     * Conditionally creates a AlertDialog that allows the user to download the new version.
     * @param activityRunning The activity running interface
     * @param message message to show
     */
    private static void showDialogForUpdate(final ActivityRunningInterface activityRunning, String message){
        // The same three checks run again inside the Runnable, because the activity may stop or
        // finish between posting and running.
        if (!activityRunning.isActivityRunning()){
            return;
        }

        if (activityRunning.getActivity() == null){
            return;
        }

        if (activityRunning.getActivity().isFinishing()){
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(activityRunning.getActivity());
        builder.setMessage(message)
                .setTitle("Ucampus")
                .setPositiveButton(activityRunning.getActivity().getApplicationContext().getString(R.string.updatechecker_go_to_playstore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The store button also postpones, so a user who returns without updating
                        // is not prompted again for 24 hours.
                        UpdateChecker.rememberTomorrow(activityRunning);
                        String appPackageName = activityRunning.getActivity().getApplicationContext().getPackageName();

                        try {
                            // The market: scheme is tried first; if no activity can handle it,
                            // ActivityNotFoundException falls back to the web URL for the same
                            // package.
                            activityRunning.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URI, appPackageName))));
                        } catch (ActivityNotFoundException anfe) {
                            activityRunning.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(), GOOGLE_PLAY_URL, appPackageName))));
                        }
                    }
                })
                .setNegativeButton(activityRunning.getActivity().getString(R.string.updatechecker_remember_tomorrow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                       UpdateChecker.rememberTomorrow(activityRunning);
                    }
                });

        activityRunning.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activityRunning.isActivityRunning()){
                    return;
                }

                if (activityRunning.getActivity() == null){
                    return;
                }

                if (activityRunning.getActivity().isFinishing()){
                    return;
                }

                final AlertDialog alert = builder.create();
                // The dialog is handed to the activity through putDialog before it is shown.
                activityRunning.putDialog(alert);
                alert.show();
            }
        });
    }

    /**
     * Returns null when there is no activity, and every caller treats that as a reason to do
     * nothing. The preferences are opened through the application context under the file name
     * KEY_UPDATECHECKER.
     */
    private static SharedPreferences getSharedPreferences(ActivityRunningInterface activityRunning){
        if (activityRunning.getActivity() == null){
            return null;
        }
        return activityRunning.getActivity().getApplicationContext().getSharedPreferences(KEY_UPDATECHECKER, Context.MODE_PRIVATE);
    }
}
