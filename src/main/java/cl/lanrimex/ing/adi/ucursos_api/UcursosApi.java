/*
 * Wraps the account and sign-in helpers behind one instance per application context, adding the
 * app's version code where a request needs it. Sign-in and the asynchronous token request report
 * through UpasaporteAccessTokenCallback, the reset requests through the two reset activities, and
 * the no-argument getAccessToken returns the token directly to a background caller.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;

import cl.lanrimex.ing.adi.ucursos.auth.ChangePasswordActivity;
import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.utilities.ApplicationUtilities;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import java.io.IOException;

/**
 * Entry point of the API for the rest of the app: the account on the device, the sign-in, the
 * password reset and the access token.
 */
public class UcursosApi {

    private static UcursosApi INSTANCE;

    private final Context context;

    private UcursosApi(Context context) {
        // Only the application context is kept, so the shared instance never holds an activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized UcursosApi getInstance(Context context) {
        // A call from a different application context replaces the instance rather than reusing
        // one bound to the old context.
        if (INSTANCE == null || INSTANCE.context != context.getApplicationContext()) {
            INSTANCE = new UcursosApi(context);
        }
        return INSTANCE;
    }

    public Account getAccount() throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        return UpasaporteAccountManagerHelper.getAccount(context);
    }

    public void login(String username, String password, UpasaporteAccessTokenCallback callback) {
        // The version code is 0 when the package info can't be read.
        UpasaporteAuth.asyncLogin(context, username, password,
                ApplicationUtilities.getVersionCode(context), callback);
    }

    public void sendMail(String email, SendMailActivity callback) {
        // The activity itself is the callback: its onSuccess and onError receive the server's
        // message.
        UpasaporteAuth.asyncSendMail(context, email, callback);
    }

    public void changePassword(String email, String code, String password, String repeatPassword,
                               ChangePasswordActivity callback) {
        UpasaporteAuth.asyncChangePassword(context, email, code, password, repeatPassword, callback);
    }

    public void getAccessToken(Activity activity, UpasaporteAccessTokenCallback callback)
            throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        // Throws synchronously when no account is stored, which MainActivity relies on to show the
        // sign-in form.
        UpasaporteAccountManagerHelper.asyncGetAccessToken(activity, callback);
    }

    /**
     * Blocks while the token is renewed: call it off the main thread.
     */
    public String getAccessToken() throws IOException, OperationCanceledException,
            NetworkErrorException, UpasaporteAccountNotPresentException,
            UpasaporteSecretTokenExpiredException, ImpossibleAndroidException {
        return UpasaporteAccountManagerHelper.peekOrRenewAccessToken(context,
                ApplicationUtilities.getVersionCode(context));
    }
}
