/*
 * Shows a one-button screen whose click hands off to the home screen, logging any failure to
 * Crashlytics instead of crashing.
 */
package com.fenveno.dpframes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.crashlytics.android.Crashlytics;

/**
 * Shows the accept button. Accepting opens the home screen, PackageSelectionActivity, and finishes
 * this screen so back does not return here.
 */
public class AgreementActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds no view until a layout is set.
        setContentView(R.layout.activity_agreement);

        findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(AgreementActivity.this, PackageSelectionActivity.class));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                } catch (Exception e) {
                    // On failure the screen stays open and the exception goes to the log and to
                    // Crashlytics.
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });
    }
}
