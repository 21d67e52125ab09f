// Stand-in for the permission library (not served): emits true when all are granted, else asks Android.
package com.permission.request;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class PermissionRequester {

    private final Fragment fragment;

    public PermissionRequester(Fragment fragment) {
        this.fragment = fragment;
    }

    public Observable<Boolean> request(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(fragment.getActivity(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                RequestFragment request = new RequestFragment();
                fragment.getChildFragmentManager().beginTransaction().add(request, null).commitNow();
                request.requestPermissions(permissions, 1);
                return request.granted;
            }
        }
        return Observable.just(true);
    }

    public static class RequestFragment extends Fragment {

        final PublishSubject<Boolean> granted = PublishSubject.create();

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean allGranted = grantResults.length > 0;
            for (int result : grantResults) {
                allGranted &= result == PackageManager.PERMISSION_GRANTED;
            }
            getFragmentManager().beginTransaction().remove(this).commit();
            granted.onNext(allGranted);
        }
    }
}
