/*
 * Keeps the app's sign-on account in the Android AccountManager, with the account password holding
 * the long-lived secret token and the auth token holding the short-lived access token. Login code
 * stores both through addAccount. Later callers get the access token by a blocking, an
 * asynchronous or a peek-and-renew path, and the last two also copy it into the WebView cookie
 * store. Every lookup goes through the private getAccount, which takes the first account of the
 * fixed type. Cookie writes and reads are serialized on the class lock.
 */
package cl.lanrimex.ing.adi.ucursos_api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import cl.ucampus.umce.R;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteSecretTokenExpiredException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpasaporteAccountManagerHelper {

    /**
     * Used both as the account type and as the auth token type, so setAuthToken, peekAuthToken,
     * getAuthToken and invalidateAuthToken all key on this same string.
     */
    private static final String KEY_ACCOUNT_TYPE = "cl.ucampus.umce.account";
    private static final String COOKIES_URL = "https://portal.example";
    private static final String OLD_COOKIES_URL = "https://portal.example";

    /**
     * Returns the stored account, or null when it could not be saved, and the login caller treats
     * null as an account error. On API 22 and up, a failed first add leads to remove-and-retry and
     * then to a randomized name. Below API 22 a failed add is not checked and the tokens are still
     * written.
     */
    static Account addAccount(Context context, String email, String secretToken, String accessToken) {
        
        Log.i("U-Pasaporte", KEY_ACCOUNT_TYPE);
        // Datos de cuenta
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account account = new Account(email, KEY_ACCOUNT_TYPE);
        boolean result = accountManager.addAccountExplicitly(account, secretToken, null);
        // removeAccountExplicitly exists only from API 22, so the recovery branch is limited to
        // those versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && !result) {
            // Si no se pudo agregar, se intenta borrar la cuenta existente y agregarla de nuevo
            boolean deleteResult = accountManager.removeAccountExplicitly(account);
            // Si no se pudo borrar o volver a agregar, se intenta almacenar la cuenta con un nombre aleatorio
            if(!deleteResult || !accountManager.addAccountExplicitly(account, secretToken, null)) {
                account = new Account(email + "-" + UUID.randomUUID().toString().substring(0,5), KEY_ACCOUNT_TYPE);
                // Si aun no se puede guardar la cuenta, se registra el error en crashlytics
                if(!accountManager.addAccountExplicitly(account, secretToken, null)) {
                    // No se pudo crear la cuenta.
                    FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                    crashlytics.log("No se pudo agregar la cuenta al accountManager");
                    // Records whether removal was the step that failed, so the log tells a failed
                    // delete apart from a failed re-add.
                    if (!deleteResult) {
                        crashlytics.log("removeAccountExplicitly retorno false");
                    }
                    crashlytics.recordException(new Exception("Account Manager Error"));
                    return null;
                }
            }
        }
        // Setting the password again also updates an existing account whose first add failed below
        // API 22, so it does not keep its old secret token.
        accountManager.setPassword(account, secretToken);
        // Caches the access token so peekAuthToken and getAuthToken can return it without calling
        // the authenticator.
        accountManager.setAuthToken(account, KEY_ACCOUNT_TYPE, accessToken);
        return account;
    }

    /**
     * Builds the result an authenticator activity hands back; the account type extra is always
     * this class's fixed type, not a caller value.
     */
    static Intent getAuthenticatorResultOkIntent(String accountName, String accessToken){
        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, KEY_ACCOUNT_TYPE);
        result.putExtra(AccountManager.KEY_AUTHTOKEN, accessToken);
        return result;
    }

    /**
     * Unlike getAccount, this does not wrap query failures, so a SecurityException reaches the
     * caller; zero means no stored account.
     */
    static int getAccountsCount(Context c) throws SecurityException {
        AccountManager accountManager = AccountManager.get(c.getApplicationContext());
        return accountManager.getAccountsByType(KEY_ACCOUNT_TYPE).length;
    }

    /**
     * Throws UpasaporteAccountNotPresentException when no account of the type exists and
     * ImpossibleAndroidException when the query itself fails.
     */
    static Account getAccount(Context c) throws UpasaporteAccountNotPresentException,
            ImpossibleAndroidException {

        AccountManager accountManager = AccountManager.get(c.getApplicationContext());
        return getAccount(accountManager);
    }

    /**
     * Does nothing when no account exists or the lookup fails. The removal is started without a
     * callback or handler, so it finishes asynchronously and its result is not checked.
     */
    static public void removeAccount(Context c) {
        AccountManager accountManager = AccountManager.get(c.getApplicationContext());
        try {
            Account account = getAccount(accountManager);
            // The removeAccount form with an Activity parameter exists from API 22; older versions
            // use the three-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                accountManager.removeAccount(account, null, null, null);
            } else {
                accountManager.removeAccount(account, null, null);
            }
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            ;
        }
    }

    /**
     * Blocks the calling thread until the authenticator answers, so it must not run on the main
     * thread. With notifyAuthFailure false and no activity, a case that needs the user yields a
     * bundle without a token and the method returns null. Unlike the other token paths, it does
     * not set the cookie.
     */
    static String blockingGetAccessToken(Context context)
            throws IOException, AuthenticatorException, OperationCanceledException,
            UpasaporteAccountNotPresentException, ImpossibleAndroidException {

        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account acc = getAccount(accountManager);
        Bundle results = accountManager.getAuthToken(acc, KEY_ACCOUNT_TYPE, null, false, null, null).getResult();
        if(results == null) {
            return null;
        }
        return results.getString(AccountManager.KEY_AUTHTOKEN);
    }

    /**
     * The fast path returns the cached access token. Only when none is cached does it send the
     * stored secret token to the server for a new pair, which is a blocking network call. The
     * build number goes to the server as the app version.
     */
    static String peekOrRenewAccessToken(Context context, int build) throws IOException,
            OperationCanceledException, NetworkErrorException,
            UpasaporteAccountNotPresentException, UpasaporteSecretTokenExpiredException,
            ImpossibleAndroidException {
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        Account acc = getAccount(accountManager);
        String accessToken = accountManager.peekAuthToken(acc, KEY_ACCOUNT_TYPE);
        // Empty means never set, or removed by invalidateAccessToken.
        if(TextUtils.isEmpty(accessToken)){
            String secretToken = accountManager.getPassword(acc);
            // A cleared password means an earlier renewal was rejected as expired, so this fails
            // at once without a request.
            if(TextUtils.isEmpty(secretToken)) {
                throw new UpasaporteSecretTokenExpiredException();
            }
            UpasaporteCredentials credentials;
            try {
                credentials = UpasaporteAuth.renewTokens(context, build, secretToken);
            } catch (UpasaporteSecretTokenExpiredException e) {
                // Clears the rejected secret token so the next call takes the no-password branch
                // above instead of sending it again.
                accountManager.clearPassword(acc);
                throw e;
            }
            // The server returns a new secret token on each renewal and only that is written back;
            // the new access token is returned and set as a cookie but not stored with
            // setAuthToken.
            accountManager.setPassword(acc, credentials.getSecretToken());
            accessToken = credentials.getAccessToken();
        }
        setTokenAsCookie(context, accessToken);
        return accessToken;
    }

    /**
     * Returns at once. The result reaches GetAuthTokenAccountManagerCallback on the main thread
     * because no handler is given. With notifyAuthFailure false, a case that needs the user
     * produces a bundle with no token, so the callback receives null.
     */
    static void asyncGetAccessToken(Context context, UpasaporteAccessTokenCallback callback)
            throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context applicationContext = context.getApplicationContext();
        AccountManager accountManager = AccountManager.get(applicationContext);
        Account acc = getAccount(accountManager);
        accountManager.getAuthToken(acc, KEY_ACCOUNT_TYPE, null, false,
                new GetAuthTokenAccountManagerCallback(applicationContext, callback), null);
    }

    /**
     * Passing the activity lets AccountManager start the authenticator's screen itself when user
     * input is needed; the callback gets the application context so it does not hold the activity.
     */
    static void asyncGetAccessToken(Activity activity, UpasaporteAccessTokenCallback callback)
            throws UpasaporteAccountNotPresentException, ImpossibleAndroidException {
        Context applicationContext = activity.getApplicationContext();
        AccountManager accountManager = AccountManager.get(applicationContext);
        Account acc = getAccount(accountManager);
        accountManager.getAuthToken(acc, KEY_ACCOUNT_TYPE, null, activity,
                new GetAuthTokenAccountManagerCallback(applicationContext, callback), null);
    }

    /**
     * Removes the cached token so the next peekOrRenewAccessToken finds none and renews with the
     * secret token; empty input is ignored.
     */
    static void invalidateAccessToken(Context context, String accessToken){
        if(TextUtils.isEmpty(accessToken)) {
            return;
        }
        AccountManager accountManager = AccountManager.get(context.getApplicationContext());
        accountManager.invalidateAuthToken(KEY_ACCOUNT_TYPE, accessToken);
    }

    /**
     * CookieManager is the WebView cookie store, so the token is sent with WebView requests to the
     * portal URL, together with a fixed m=2 cookie. flush writes the cookies to persistent storage
     * right away.
     */
    static void setTokenAsCookie(Context context, String accessToken) {
        if (TextUtils.isEmpty(accessToken))
            return;
        // The lock pairs with getCurrentCookiesAccessToken, so a read never sees one of the two
        // cookies written and the other not.
        synchronized (UpasaporteAccountManagerHelper.class) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(COOKIES_URL, "_ucampus="+accessToken);
            cookieManager.setCookie(COOKIES_URL, "m=2");
            cookieManager.setAcceptCookie(true);
            cookieManager.flush();
        }
    }

    /**
     * Example: for cookies "_ucampus=ab12; m=2" the pattern yields "ab12". The pattern needs a
     * semicolon after the value and only word characters in it, so a value that is last in the
     * string or holds other characters gives null.
     */
    static String getCurrentCookiesAccessToken(Context context) {
        synchronized (UpasaporteAccountManagerHelper.class) {
            String cookies = CookieManager.getInstance().getCookie(COOKIES_URL);
            if (TextUtils.isEmpty(cookies))
                return null;
            Pattern pattern = Pattern.compile("_ucampus=(\\w+);");
            Matcher matcher = pattern.matcher(cookies);
            if (matcher.find())
                return matcher.group(1);
            return null;
        }
    }

    /**
     * With several accounts of the type, only the first one returned by AccountManager is used.
     */
    private static Account getAccount(AccountManager accountManager)
            throws UpasaporteAccountNotPresentException, SecurityException,
            ImpossibleAndroidException {
        Account[] accountList;

        try{
            // Query all the accounts for the given type
            accountList = accountManager.getAccountsByType(KEY_ACCOUNT_TYPE);
        }catch (Exception e){
            // Any failure of the query, a SecurityException included, is reported as this
            // exception.
            throw new ImpossibleAndroidException();
        }

        if (accountList == null || accountList.length <= 0) {
            throw new UpasaporteAccountNotPresentException();
        }
        return accountList[0];
    }
    
    /**
     * Bridges AccountManager's future to the app callback: on success it sets the cookie and then
     * hands over the token, on failure it reports a UcursosError. A null app callback drops the
     * result.
     */
    private static class GetAuthTokenAccountManagerCallback implements AccountManagerCallback<Bundle> {

        private Context context;
        private UpasaporteAccessTokenCallback callback;

        public GetAuthTokenAccountManagerCallback(Context context, UpasaporteAccessTokenCallback callback){
            this.context = context;
            this.callback = callback;
        }

        /**
         * Metodo a implementar que define el bloque de codigo a realizar despues del
         * llamado al UpasporteAccessToken.
         * @param future
         */
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult does not block here, because AccountManager calls run only once the
                // future is done.
                String token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                setTokenAsCookie(context, token);
                if (callback != null)
                    callback.onUpasaporteAccessToken(token);
            } catch (IOException | OperationCanceledException e) {
                // Nothing is reported when callback is null. An IOException is a network failure,
                // so the account stays and the error is reported as for a cancel.
                if(callback!=null){
                    // No se debe eliminar la cuenta y se informa el error.
                    callback.onUpasaporteError(new UcursosError(
                            context.getString(R.string.error_no_request),
                            UcursosErrorCodes.UpasaporteAuthenticatorError));
                }
            } catch (AuthenticatorException e) {
                 // The authenticator's own message becomes the error text.
                 if(callback!=null)
                     callback.onUpasaporteError(
                             new UcursosError(
                                     e.getMessage(), UcursosErrorCodes.UpasaporteAuthenticatorError));
                // No se debe borrar la cuenta, el token de acceso no fue capturado por cualquier error
            }
        }
    }
}
