package my.bririlia.isluap.mitck;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    private Activity activity;

    public PermissionManager(Activity act) {
        activity = act;
    }

    public boolean hasPermission(String p) {
        Log.d("PermissionManager", "Check " + p);
        // True only when the permission is currently granted to this activity.
        return ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
    }
}
