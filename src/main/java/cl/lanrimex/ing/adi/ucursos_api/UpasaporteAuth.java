/*
 * Sends form-encoded POST requests to the portal's authentication API through one shared OkHttp
 * client. Login runs asynchronously, turns a successful reply into credentials, stores them as an
 * Android account through UpasaporteAccountManagerHelper and reports the access token or a
 * UcursosError to the callback. Token renewal runs synchronously and is called from the helper
 * with the stored secret token. The password reset and send-mail actions share one request path
 * that passes the server's "m" message to the callback. Every request is built by createRequest,
 * which settles the final URL and the User-Agent.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import cl.ucampus.umce.R;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordAbstract;
import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class UpasaporteAuth {

    private static final String URL = "https://portal.example/auth/api";
    private static final String CHP_URL = "https://portal.example/auth/reset";
    /**
     * One static client serves all calls, so its connection pool and dispatcher are reused.
     */
    private static OkHttpClient httpClient = new OkHttpClient();

    /**
     * Returns immediately; both outcomes reach the callback on an OkHttp worker thread, not the
     * main thread. The callback is used without a null check, so it must not be null.
     */
    static void asyncLogin(final Context context, final String username, final String password,
                           final int appBuildVersion, final UpasaporteAccessTokenCallback callback) {

        // Armar datos para request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("username", username)
                .add("password", password)
                .add("recordar","1")
                .add("extras[os]","android")
                .add("extras[v]",""+appBuildVersion);
        RequestBody formBody = formBuilder.build();

        Request request = createRequest(context, formBody, URL);

        // Realizar llamada asincrona
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request requestFailed, IOException e) {
                // Only transport failures land here, such as no connection or a timeout; HTTP
                // error statuses arrive in onResponse.
                callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_connection), UcursosErrorCodes.UpasaporteRequestError));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A 2xx status goes on to parse tokens; any other status goes to the else branch
                // to read an error message.
                if (response.isSuccessful()) {
                    //get the json string from the response;
                    UpasaporteCredentials credentials = null;
                    try {
                        // Reads the body, which can be read only once, so the branches below rely
                        // only on the parsed credentials.
                        credentials = parseCredentials(response);
                    } catch (UpasaporteSecretTokenExpiredException e) {
                        // On this path a 403 gets its own error code and a fixed text, not the
                        // server message carried by the exception.
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_secret_token_expired), UcursosErrorCodes.UpasaporteSecretTokenExpired));
                        return;
                    } catch (IOException | NetworkErrorException e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_server_error), UcursosErrorCodes.UpasaporteRequestError));
                        return;
                    }
                    // Both a null result and credentials that fail areValid give the invalid-token
                    // error.
                    if(credentials == null || !credentials.areValid()){
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_invalid_tokens), UcursosErrorCodes.UpasaporteAccessTokenInvalid));
                        return;
                    }
                    // The username becomes the account name.
                    Account acc = UpasaporteAccountManagerHelper.addAccount(context, username, credentials.getSecretToken(),  credentials.getAccessToken());
                    if(acc == null){
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_android_account_error), UcursosErrorCodes.UpasaporteAuthenticatorError));
                        return;
                    }
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Written only after the account was saved, so here lastRenewal marks a
                    // successful login; renewTokens writes the same key before its request.
                    preferences.edit().putLong("lastRenewal", new Date().getTime()).apply();
                    callback.onUpasaporteAccessToken(credentials.getAccessToken());
                } else {
                    try {
                        // Si la respuesta no tiene exito debe intentar procesar el mensaje de error, en otro caso, significa que el servidor tiene problemas
                        JSONObject result = new JSONObject(response.body().string());
                        // A body that cannot be read, is not a JSON object or has no "m" falls
                        // into the catch below and gives the generic server error.
                        callback.onUpasaporteError(new UcursosError(result.getString("m"), UcursosErrorCodes.UpasaporteRequestError));
                    } catch (Exception e) {
                        callback.onUpasaporteError(new UcursosError(context.getResources().getString(R.string.api_error_server_error), UcursosErrorCodes.UpasaporteRequestError));
                    }
                }
            }
        });

    }

    /**
     * The request carries the user's code with both password entries; nothing here compares the
     * two passwords, so that check rests with the server.
     */
    static void asyncChangePassword(final Context context, String email, String code, String password, String repeatPassword, final ChangePasswordActivity callback) {

        // Armar datos para request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("_accion", "reset")
                .add("pass", code)
                .add("username", email)
                .add("password", password)
                .add("password2",repeatPassword);
        RequestBody formBody = formBuilder.build();
        asyncChangePasswordRequest(context, formBody, callback);
    }

    /**
     * Posts the send action for the given email to the same endpoint as the reset, and shares its
     * response handling.
     */
    static void asyncSendMail(final Context context, String email, final SendMailActivity callback){
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("servicio","ucampus")
                .add("_accion","send")
                .add("username",email);
        RequestBody formBody = formBuilder.build();
        asyncChangePasswordRequest(context, formBody, callback);
    }

    /**
     * Unlike login, the body is parsed as JSON before the status is checked, so a non-JSON reply,
     * or a JSON reply without "m", gives the generic server error even on a 2xx status.
     */
    private static void asyncChangePasswordRequest(final Context context, RequestBody formBody, final ChangePasswordAbstract callback) {
        final Request request = createRequest(context, formBody, CHP_URL);
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request requestFailed, IOException e) {
                // Runs on an OkHttp worker thread, like every callback method here.
                callback.onError(context.getResources().getString(R.string.api_error_connection));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try{
                    JSONObject result = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) {
                        callback.onError(result.getString("m"));
                    }else {
                        callback.onSuccess(result.getString("m"));
                    }
                }catch (Exception e){
                    callback.onError(context.getResources().getString(R.string.api_error_server_error));
                }
            }
        });
    }

    /**
     * Solicitar (de forma sincrona) la renovacion del AccessToken y SecretToken
     * mediante el uso de las credenciales antiguas almacenadas en el Dispositivo
     * @param context
     * @param appBuildVersion
     * @param secretToken
     * @return In case of success, return UpasaporteCredentials. Otherwise an exception is thrown
     * @throws IOException
     */
    static UpasaporteCredentials renewTokens(Context context, int appBuildVersion, String secretToken) throws IOException, UpasaporteSecretTokenExpiredException, NetworkErrorException {
        // Armar datos para request
        FormEncodingBuilder formBuilder = new FormEncodingBuilder()
                .add("servicio", "ucampus")
                .add("sc", secretToken)
                .add("extras[os]","android")
                .add("extras[v]", ""+appBuildVersion);
        RequestBody formBody = formBuilder.build();
        Request request = createRequest(context, formBody, URL);
        // Actualizar la respectiva variable que indica la ultima renovacion de credenciales
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // lastRenewal is written before the request runs, so it records the attempt time even when
        // the request then fails.
        preferences.edit().putLong("lastRenewal", new Date().getTime()).apply();
        // execute blocks until the reply arrives, so this method must not run on the main thread;
        // a connection failure comes out as IOException.
        Response response = httpClient.newCall(request).execute();
        // Non-2xx statuses become exceptions inside parseCredentials, so a normal return always
        // carries both tokens.
        return parseCredentials(response);
    }

    /**
     * The body is read here, and it can be read only once. A 2xx response must be JSON with "sc"
     * (new secret token) and "token" (access token); a missing key becomes IOException. 403
     * becomes UpasaporteSecretTokenExpiredException carrying the body. Any other status closes the
     * body and becomes NetworkErrorException.
     */
    private static UpasaporteCredentials parseCredentials(Response response) throws IOException, NetworkErrorException, UpasaporteSecretTokenExpiredException {
        if (response.isSuccessful()) {
            try {
                // A 2xx body that is not a JSON object also ends in the JSONException branch and
                // becomes IOException.
                JSONObject result = new JSONObject(response.body().string());
                String token = result.getString("sc");
                String access = result.getString("token");
                return new UpasaporteCredentials(token, access);
            } catch (JSONException e) {
                // Excepcion por falta de dato en repsuesta del servidor
                throw new IOException();
            }
        } else {
            if(response.code() == 403) {
                throw new UpasaporteSecretTokenExpiredException(response.body().string());
            }
            response.body().close();
            throw new NetworkErrorException();
        }
    }

    /**
     * The url argument is passed through ApplicationUtilities.getServerUrl, which decides the
     * address actually used. Every request posts the given form and sends the app's API
     * User-Agent.
     */
    private static Request createRequest(Context context, RequestBody formBody, String url) {
        return new Request.Builder()
                .url(ApplicationUtilities.getServerUrl(context, url))
                .post(formBody)
                .header("User-Agent", ApplicationUtilities.getUserAgentApi(context))
                .build();
    }
}
