/*
 * Sends the typed address to request a reset code; on success ChangePasswordActivity opens over
 * this screen with the address filled in, while an error only shows its message.
 */
package cl.lanrimex.ing.adi.ucursos.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cl.lanrimex.ing.adi.ucursos.R;
import cl.lanrimex.ing.adi.ucursos_api.UcursosApi;

/**
 * Asks the portal to mail a password reset code, then opens the screen that takes it.
 */
public class SendMailActivity extends ChangePasswordAbstract implements View.OnClickListener {

    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        email = findViewById(R.id.email);
        findViewById(R.id.send_mail_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The address is trimmed before it is sent.
        UcursosApi.getInstance(this).sendMail(email.getText().toString().trim(), this);
    }

    @Override
    protected void afterSuccess() {
        // This screen is not finished, so closing the next one comes back here.
        startActivity(new Intent(this, ChangePasswordActivity.class)
                .putExtra(ChangePasswordActivity.EXTRA_EMAIL, email.getText().toString().trim()));
    }
}
