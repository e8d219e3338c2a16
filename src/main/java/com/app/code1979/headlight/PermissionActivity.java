/*
 * Asks for the camera permission through the TedPermission library before the main screen opens.
 * When it is granted, the listener starts MainActivity and this activity finishes. When it is
 * denied, this activity only finishes, so the main screen is not shown. The denied message comes
 * from a string resource.
 */
package com.app.code1979.headlight;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

public class PermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                permissionsCheck();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                finish();
            }
        };
        // check() runs the request, and the listener above receives the outcome.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.permissionStr)
                .setPermissions(android.Manifest.permission.CAMERA)
                .check();

    }

    private void permissionsCheck() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
