/*
 * Fills the screen with a single CustomFragment and passes the launch intent's extras on as the
 * fragment's arguments.
 */
package com.ixdelin.mobile.module.custom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.custom.fragments.CustomFragment;

public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, so CommonModule has a context before the fragment added below
        // reads it.
        CommonModule.getInstance().setContext(getApplicationContext());
        // After recreation the fragment manager restores the existing fragment, and adding another
        // would stack a second one.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // Gives content a default; the intent's own content extra replaces it because putAll
            // runs afterwards.
            arguments.putString("content", "");
            if (getIntent().getExtras() != null) {
                arguments.putAll(getIntent().getExtras());
            }
            CustomFragment fragment = new CustomFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
