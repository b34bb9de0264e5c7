/*
 * Sends the mailed code with a new password, typed twice, and closes on success; an error leaves
 * the form open for another try after ChangePasswordAbstract shows its message.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

/**
 * Sets a new password with the code that the portal mailed.
 */
public class ChangePasswordActivity extends ChangePasswordAbstract implements View.OnClickListener {

    /**
     * Set by SendMailActivity to the address it just used, so the user need not type it again.
     */
    public static final String EXTRA_EMAIL = "email";

    private EditText email;
    private EditText code;
    private EditText password;
    private EditText repeatPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        email = findViewById(R.id.email);
        code = findViewById(R.id.mail_code);
        password = findViewById(R.id.password);
        repeatPassword = findViewById(R.id.repeat_password);
        email.setText(getIntent().getStringExtra(EXTRA_EMAIL));
        findViewById(R.id.change_password_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Email and code are trimmed; both passwords go unchanged, and no comparison between them
        // is made here.
        UcursosApi.getInstance(this).changePassword(email.getText().toString().trim(),
                code.getText().toString().trim(), password.getText().toString(),
                repeatPassword.getText().toString(), this);
    }

    @Override
    protected void afterSuccess() {
        // Returns to SendMailActivity, which stays open under this screen.
        finish();
    }
}
