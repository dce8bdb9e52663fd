/*
 * Tests HmsPushServiceController against the HMS classes on the test classpath. installHmsCore
 * adds the HMS Core package to Robolectric's package manager, which is what makes HMS count as
 * available. setAppIdMetaData writes the app id into the application's meta-data. Each controller
 * is built only after the meta-data it should see has been written. The three cases cover HMS Core
 * missing, HMS Core with an app id, and HMS Core without one.
 */
package com.yandex.appmetrica.push.hms.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.yandex.metrica.push.common.utils.TrackersHub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HmsPushServiceControllerTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private void installHmsCore() {
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = "com.huawei.hwid";
        // The package name matches HuaweiApiAvailability.SERVICES_PACKAGE, whose lookup decides
        // between SUCCESS and SERVICE_MISSING.
        shadowOf(application.getPackageManager()).installPackage(hmsCore);
    }

    private void setAppIdMetaData(Object appId) {
        Bundle metaData = new Bundle();
        // The app id can sit in the meta-data as an int or as a string, so both forms are tested.
        // The int 104418 must come back as the string "104418".
        if (appId instanceof Integer) {
            metaData.putInt("com.huawei.hms.client.appid", (Integer) appId);
        } else {
            metaData.putString("com.huawei.hms.client.appid", (String) appId);
        }
        // Replaces the whole meta-data bundle of the app's package info, so only the app id key is
        // present afterwards.
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    }

    @Test
    public void withoutHmsCoreRegisterLogsReportsAndFails() {
        // The string form carries an "appid=" prefix; the second test shows the controller reports
        // just "104417" from it.
        setAppIdMetaData("appid=104417");
        HmsPushServiceController controller = new HmsPushServiceController(application);

        assertEquals("hms", controller.getTitle());
        // The count taken before register makes get(reported) pick the first event reported during
        // register rather than an older one.
        int reported = TrackersHub.getInstance().getReportedEvents().size();
        assertFalse(controller.register());
        assertEquals("HMS services not available",
                TrackersHub.getInstance().getReportedEvents().get(reported));
        assertNull(controller.getToken());
    }

    @Test
    public void withHmsCoreRegisterSucceedsAndGivesATokenForTheAppId() {
        installHmsCore();
        setAppIdMetaData("appid=104417");
        HmsPushServiceController controller = new HmsPushServiceController(application);

        assertTrue(controller.register());
        String token = controller.getToken();
        assertNotNull(token);
        assertEquals("104417", controller.identifier().getAppId());

        setAppIdMetaData(104418);
        HmsPushServiceController otherApp = new HmsPushServiceController(application);
        assertEquals("104418", otherApp.identifier().getAppId());
        // HmsInstanceId hashes package name, app id and scope into a name-based UUID, so the two
        // app ids must give different tokens.
        assertFalse(token.equals(otherApp.getToken()));
    }

    @Test
    public void withoutAnAppIdThereIsNoTokenAndTheExtractorSaysWhy() {
        installHmsCore();
        HmsPushServiceController controller = new HmsPushServiceController(application);

        // With HMS Core present, register succeeds even without an app id; it is the token that is
        // missing.
        assertTrue(controller.register());
        assertNull(controller.identifier().getAppId());
        assertNull(controller.getToken());
        assertTrue(controller.exceptionMessage().contains("com.huawei.hms.client.appid"));
    }
}
