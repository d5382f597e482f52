/*
 * Shows the login form and reports its outcome to MainApplication through finishRequestedDialog.
 * onClick, or onBackPressed for the back key, finishes the request and always dismisses the
 * dialog. The Login button stays disabled until both fields hold text.
 */
package com.zalvidor.mvpn.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalvidor.mvpn.R;
import com.zalvidor.mvpn.common.Crypt;

import java.lang.ref.WeakReference;

/**
 * Asks for the username and password when no account exists. Login stores the account with the
 * Crypt.encryptMD4 password and finishes the request with (true, user, hash); cancel and back
 * finish it with (false, null, null).
 */
public class LoginDialog extends Dialog implements View.OnClickListener, TextWatcher {

    private static final String TAG = "MVPN_LOGIN_DIALOG";

    private static final String ACCOUNT_TYPE = "com.zalvidor.mvpn";

    private Button bCancel, bLogin;

    private EditText etUsername, etPassword;

    /**
     * Reference to our MainApplication object, so we can set result.
     */
    private WeakReference<MainApplication> mAppRef;

    public LoginDialog(Context pContext, MainApplication app) {
        super(pContext);
        mAppRef = new WeakReference<MainApplication>(app);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);

        // Widens the window to the screen width; this runs after setContentView.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

        setTitle(R.string.dialog_login_title);

        etUsername = (EditText) findViewById(R.id.etUsername);
        etPassword = (EditText) findViewById(R.id.etPassword);
        bCancel = (Button) findViewById(R.id.bCancel);
        bLogin = (Button) findViewById(R.id.bLogin);

        bCancel.setOnClickListener(this);
        bLogin.setOnClickListener(this);
        etUsername.addTextChangedListener(this);
        etPassword.addTextChangedListener(this);
        // Starts disabled because both fields are empty; afterTextChanged enables it later.
        bLogin.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick");
        MainApplication app = mAppRef.get();
        if (app == null) {
            Log.d(TAG, "MainApplication object already removed");
        } else if (v.getId() == R.id.bLogin) {
            final String user = etUsername.getText().toString();
            // Only the hash is stored and reported; the typed password goes no further.
            final String hash = Crypt.encryptMD4(etPassword.getText().toString());
            AccountManager am = AccountManager.get(app);
            // addAccountExplicitly returns false when it can't add the account, for instance when
            // one with that name already exists. The result is only logged, and the request still
            // finishes as successful.
            boolean added = am.addAccountExplicitly(new Account(user, ACCOUNT_TYPE), hash, null);
            Log.d(TAG, "Account created with status = " + added);
            app.finishRequestedDialog(true, user, hash);
        } else {
            app.finishRequestedDialog(false, null, null);
        }
        dismiss();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        MainApplication app = mAppRef.get();
        if (app != null) {
            app.finishRequestedDialog(false, null, null);
        }
        dismiss();
    }

    /**
     * Login is enabled only while both fields have text.
     */
    public void afterTextChanged(Editable s) {
        // Called for either field; both are checked on every change, so clearing either one
        // disables Login again.
        bLogin.setEnabled(etUsername.getText().length() > 0 && etPassword.getText().length() > 0);
    }

    /**
     * TextWatcher requires these methods, but only afterTextChanged does anything.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
