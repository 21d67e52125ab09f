/*
 * Asks the API server which domain the app should use and turns the JSON answer into a Domain,
 * passing failures through unchanged.
 */
package com.ixdelin.mobile.module.common.api;

import android.content.Context;
import android.net.Uri;

import com.ixdelin.mobile.module.common.CommonModule;
import com.ixdelin.mobile.module.common.models.Domain;
import com.ixdelin.mobile.module.custom.R;

import org.json.JSONObject;

public class ApiManager {

    private static final ApiManager INSTANCE = new ApiManager();

    public static ApiManager getInstance() {
        return INSTANCE;
    }

    /**
     * CommonModule's context must be set first, because both URL parts come from its string
     * resources; the query is appId= plus the encoded app_id, which the test expects to read
     * appId=custom.
     */
    public void getDomain(final ApiClient.Callback<Domain> callback) {
        Context context = CommonModule.getInstance().getContext();
        ApiClient.get(context.getString(R.string.api_server) + "/domain?appId="
                + Uri.encode(context.getString(R.string.app_id)), new ApiClient.Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject json) {
                // A missing cName key gives a Domain whose name is null, not an empty string, so
                // callers can tell that no domain came back.
                callback.onSuccess(new Domain(json.optString("cName", null)));
            }

            @Override
            public void onFail(Throwable t) {
                callback.onFail(t);
            }
        });
    }
}
