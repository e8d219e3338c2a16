// Replacement for the permission library (not served on Maven Central), written from
// PermissionActivity's calls: what TedPermission tells when its check ends.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
