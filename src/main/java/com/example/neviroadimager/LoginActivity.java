/*
 * Runs the login screen. onCreate registers one callback on the LoginRepository, wires the login
 * button to an e-mail and password login, and starts a token login at once when the "login"
 * preferences hold a token. Every login ends in that callback. A success stores the returned
 * token, opens MainActivity with the userId and token extras and finishes this screen. An error
 * shows its message as a toast, unless the message is empty.
 */
package com.example.neviroadimager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.neviroadimager.data.LoginDataSource;
import com.example.neviroadimager.data.LoginRepository;
import com.example.neviroadimager.data.Result;
import com.example.neviroadimager.data.model.LoggedInUser;

/**
 * The app's start: logs in with a kept token, or with e-mail and password, and hands userId and
 * token on to MainActivity.
 */
public class LoginActivity extends AppCompatActivity {
    SharedPreferences preferences;
    LoginRepository loginRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText emailEditText = findViewById(R.id.email);
        final EditText passwordEditText = findViewById(R.id.password);
        // Set before the callback is registered, because the callback writes the token through
        // this field.
        preferences = getSharedPreferences("login", MODE_PRIVATE);

        loginRepository = LoginRepository.getInstance(new LoginDataSource());
        // The callback is registered before the token login at the end of onCreate, so that
        // login's answer always finds a listener.
        loginRepository.setAfterFunction(new LoginRepository.TaskListener() {
            @Override
            public void onFinished(Result<LoggedInUser> result) {
                if (result instanceof Result.Success) {
                    Result.Success<LoggedInUser> success = (Result.Success<LoggedInUser>) result;
                    // The token from each answer replaces the kept one, and the next start logs in
                    // with it.
                    preferences.edit().putString("token", success.getToken()).apply();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.putExtra("userId", success.getData().getUserId());
                    intent.putExtra("token", success.getToken());
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so Back in
                    // MainActivity does not return to it.
                    finish();
                } else if (!((Result.Error) result).getError().isEmpty()) {
                    // A refused kept token gives an empty message: the form just stays.
                    Toast.makeText(LoginActivity.this, ((Result.Error) result).getError(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginRepository.login(emailEditText.getText().toString(), passwordEditText.getText().toString());
            }
        });

        // Null until one login has succeeded; until then the screen waits for the button.
        String token = preferences.getString("token", null);
        if (token != null) {
            loginRepository.loginWithToken(token);
        }
    }
}
