/*
 * Checks a set of permissions for an activity and reports through a PermissionListener.
 * Builder.goWithPermission captures the activity, the permission names and the listener. start
 * checks once using ROBWANNR_MainActivity.hasPermissions. When that returns false, start requests
 * the permissions with request code 100 and calls onPermissionDenied right away, before the user
 * answers. The user's answer then arrives through the activity's own permission callback.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Subfile;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

import belretia.touchtoremoveobjectsautotoucheraser.Activity.ROBWANNR_MainActivity;

public class ROBWANNR_PermissionHelper {

    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    public static class Builder {
        private final Activity activity;
        private final String[] permissions;
        private final PermissionListener listener;

        private Builder(Activity activity, String[] permissions, PermissionListener listener) {
            this.activity = activity;
            this.permissions = permissions;
            this.listener = listener;
        }

        public static Builder goWithPermission(Activity activity, String[] permissions, PermissionListener listener) {
            return new Builder(activity, permissions, listener);
        }

        /**
         * Reports granted when all are held; otherwise asks for them and reports denied.
         */
        public void start() {
            if (ROBWANNR_MainActivity.hasPermissions(activity, permissions)) {
                listener.onPermissionGranted();
            } else {
                ActivityCompat.requestPermissions(activity, permissions, 100);
                listener.onPermissionDenied();
            }
        }
    }
}
