package com.ixdelin.mobile.module.custom;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.custom.fragments.CustomFragment;

/**
 * The launcher: shows a CustomFragment with the Intent's extras as its arguments.
 */
public class CustomActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonModule.getInstance().setContext(getApplicationContext());
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            if (getIntent().getExtras() != null) {
                arguments.putAll(getIntent().getExtras());
            }
            if (arguments.getString("content") == null) {
                arguments.putString("content", "");
            }
            CustomFragment fragment = new CustomFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
