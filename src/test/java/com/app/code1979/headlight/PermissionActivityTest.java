/*
 * Robolectric tests for PermissionActivity, the entry screen that gates the app on camera
 * permission. When CAMERA is already held, it starts MainActivity and finishes. Otherwise it asks
 * for CAMERA and waits for the answer. A grant starts MainActivity, and a refusal shows the
 * permissionStr toast; both finish the gate. The setup gives the device a flash with the mode off,
 * so the MainActivity built from the forwarded intent does not stop at its no-flash error.
 */
package com.app.code1979.headlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void deviceWithFlash() {
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Camera.Parameters parameters = Camera.open().getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /** The launcher activity, as the manifest names it. */
    private Activity launch() {
        // Resolves the launcher entry that the manifest declares for this package.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
    }

    /**
     * Drains every queued started-activity intent and reports whether any of them targets
     * MainActivity. Because the queue is consumed, a second call only sees activities started
     * after the first.
     */
    private static boolean startedMain(Activity gate) {
        boolean main = false;
        for (Intent i; (i = shadowOf(gate).getNextStartedActivity()) != null; ) {
            main |= i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName());
        }
        return main;
    }

    /** The app's start: with the camera granted, the entry screen opens the main screen. */
    @Test
    public void startsMainActivityWhenCameraIsGranted() {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        Activity gate = launch();

        // The first activity started must be MainActivity.
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(gate.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.flashBtn));
        // Loading an ad clears the view and adds a single banner, so one child shows an ad load
        // happened.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void asksForCameraThenFollowsTheAnswer() {
        // With CAMERA denied, launching must lead to a request rather than an immediate start.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA);
        // Each answer gets its own freshly launched gate: a grant first, then a refusal.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}};
        for (int[] answer : answers) {
            Activity gate = launch();
            ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            assertFalse(startedMain(gate));

            // Passing back the recorded request code lets the activity route the answer to the
            // component that asked.
            gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            assertTrue(gate.isFinishing());
            boolean granted = answer[0] == PackageManager.PERMISSION_GRANTED;
            assertEquals(granted, startedMain(gate));
            if (!granted) {
                assertEquals(application.getString(R.string.permissionStr), ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
