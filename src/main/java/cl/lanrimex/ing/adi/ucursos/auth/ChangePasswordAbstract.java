package cl.lanrimex.ing.adi.ucursos.auth;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the password reset screens. UpasaporteAuth calls onSuccess and onError on OkHttp's
 * thread with the server's message; it is shown on the UI thread, where a success then goes on
 * with afterSuccess.
 */
public abstract class ChangePasswordAbstract extends AppCompatActivity {

    public void onSuccess(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
                afterSuccess();
            }
        });
    }

    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(message);
            }
        });
    }

    protected abstract void afterSuccess();

    private void showMessage(String message) {
        // The application context keeps the message on screen after the activity finishes.
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
