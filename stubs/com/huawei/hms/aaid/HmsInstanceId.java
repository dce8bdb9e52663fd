// Stand-in for Huawei Mobile Services (a device service, not served or rebuilt).
// The token answers only where HMS Core is installed; it is derived from the app and its app id.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String scope) throws ApiException {
        int status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context);
        if (status != ConnectionResult.SUCCESS) {
            throw new ApiException(status, "HMS Core is not installed");
        }
        String key = context.getPackageName() + ":" + appId + ":" + scope;
        // A fixed local UUID here; real HMS gets the token from its server.
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
