/*
 * Finishes right after starting Login, so pressing back from Login does not return here. When the
 * launching intent has no extras, Login starts with none.
 */
package com.ralvetro.kecportal;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher activity. It hands on to Login with the extras it was started with (a push
 * notification starts it with "openAlerts").
 */
public class Splash extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, Login.class);
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
