// Stand-in for the permission library (not served): answers true when all are granted, else asks Android.
package com.permission.request;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import reactive.stream.functions.ResultConsumer;

public class PermissionRequester {

    private final Fragment fragment;
    private String[] permissions;

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    public PermissionRequester request(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void subscribe(ResultConsumer<Boolean> consumer) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                RequestFragment request = new RequestFragment();
                request.consumer = consumer;
                fragment.getChildFragmentManager().beginTransaction().add(request, null).commitNow();
                request.requestPermissions(permissions, 1);
                return;
            }
        }
        consumer.accept(true);
    }

    public static class RequestFragment extends Fragment {

        ResultConsumer<Boolean> consumer;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commit();
            consumer.accept(granted);
        }
    }
}
