/*
 * Decides on start whether an account is stored: without one the access token request throws and
 * the sign-in form shows at once; with one the token arrives through onUpasaporteAccessToken,
 * which fills in the account name and swaps the form for the signed-in panel. A sign-in goes
 * through the same callback, so both paths end in the same view switch, while onUpasaporteError
 * only shows a toast. The running flag and the kept dialog serve work that finishes on other
 * threads, such as the update check started on each resume.
 */
package cl.lanrimex.ing.adi.ucursos;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import cl.lanrimex.ing.adi.ucursos.auth.SendMailActivity;
import cl.lanrimex.ing.adi.ucursos.gcm.GcmUtilities;
import cl.lanrimex.ing.adi.ucursos.interfaces.ActivityRunningInterface;
import cl.lanrimex.ing.adi.ucursos.utilities.SyncAdapterUtilities;
import cl.lanrimex.ing.adi.ucursos.utilities.UpdateChecker;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;
import cl.lanrimex.ing.adi.ucursos_api.UcursosError;
import cl.lanrimex.ing.adi.ucursos_api.UpasaporteAccountManagerHelper;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.ImpossibleAndroidException;
import cl.lanrimex.ing.adi.ucursos_api.exceptions.UpasaporteAccountNotPresentException;
import cl.lanrimex.ing.adi.ucursos_api.interfaces.UpasaporteAccessTokenCallback;

/**
 * The launcher: the sign-in form, or the signed-in account with its sign-out button.
 */
public class MainActivity extends AppCompatActivity implements ActivityRunningInterface,
        UpasaporteAccessTokenCallback, View.OnClickListener {

    private View signInForm;
    private View signedInPanel;
    private EditText username;
    private EditText password;
    private TextView accountName;

    /**
     * Read through isActivityRunning by work on other threads before it touches the screen; false
     * from onPause until the next onResume.
     */
    private boolean running;
    /**
     * The last dialog handed over through putDialog; only that one is dismissed in onDestroy.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        signInForm = findViewById(R.id.sign_in_form);
        signedInPanel = findViewById(R.id.signed_in_panel);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        accountName = findViewById(R.id.account_name);
        findViewById(R.id.sign_in_button).setOnClickListener(this);
        findViewById(R.id.forgot_password_button).setOnClickListener(this);
        findViewById(R.id.sign_out_button).setOnClickListener(this);

        try {
            // Throws at once when no account is stored; otherwise the outcome comes later through
            // the two callback methods, and an error leaves the views as the layout set them.
            UcursosApi.getInstance(this).getAccessToken(this, this);
        } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
            showSignInForm();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
        // Runs on every resume, not only on the first start, so coming back to the app checks
        // again.
        UpdateChecker.getInstance().check(this);
    }

    @Override
    protected void onPause() {
        running = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null) {
            // Dismissing before super.onDestroy keeps the dialog from outliving the window it was
            // shown on.
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.sign_in_button) {
            // The username is trimmed but the password is sent exactly as typed, spaces included.
            UcursosApi.getInstance(this).login(username.getText().toString().trim(),
                    password.getText().toString(), this);
        } else if (id == R.id.forgot_password_button) {
            startActivity(new Intent(this, SendMailActivity.class));
        } else if (id == R.id.sign_out_button) {
            // The periodicity is cancelled while the account it belongs to is still there.
            SyncAdapterUtilities.cancelPeriodicity(this);
            UpasaporteAccountManagerHelper.removeAccount(this);
            GcmUtilities.unregisterKey(this);
            // Clears the password field, so the typed password does not stay in the form after
            // sign-out.
            showSignInForm();
        }
    }

    /**
     * Comes on OkHttp's thread after a sign-in, or on the main thread with the stored token.
     */
    @Override
    public void onUpasaporteAccessToken(String accessToken) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The periodic syncs are checked on every token delivery, both the one from the
                // stored account at start and the one after a fresh sign-in.
                SyncAdapterUtilities.checkEventsPeriodicity(MainActivity.this);
                SyncAdapterUtilities.checkAuthenticatedEventsPeriodicity(MainActivity.this);
                try {
                    // The account is read again rather than taken from the token; if it is gone by
                    // now, the form comes back instead of the panel.
                    Account account = UcursosApi.getInstance(MainActivity.this).getAccount();
                    accountName.setText(account.name);
                    signInForm.setVisibility(View.GONE);
                    signedInPanel.setVisibility(View.VISIBLE);
                } catch (UpasaporteAccountNotPresentException | ImpossibleAndroidException e) {
                    showSignInForm();
                }
            }
        });
    }

    @Override
    public void onUpasaporteError(final UcursosError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void showSignInForm() {
        password.setText("");
        signedInPanel.setVisibility(View.GONE);
        signInForm.setVisibility(View.VISIBLE);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean isActivityRunning() {
        return running;
    }

    @Override
    public void putDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }
}
