/*
 * Lets subclass fragments hear about connectivity changes for the fragment's whole life: a
 * receiver registered on the host activity reads the current network on every broadcast and calls
 * onNetworkChanged with whether it is connected.
 */
package com.ixdelin.mobile.module.common.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the active network when the broadcast arrives instead of reading the intent's
            // extras; no active network counts as disconnected.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            onNetworkChanged(info != null && info.isConnected());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so the subclass also hears about changes
        // while the fragment is stopped.
        getActivity().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, while the fragment can still reach its activity.
        getActivity().unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    public abstract void onNetworkChanged(boolean connected);
}
