package my.bririlia.isluap.mitck;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;
import a.b.c.a.a_2;

public class PermissionManager implements android.support.v4.app.a_2.a_3 {
    private Activity activity;

    public PermissionManager(Activity act) {
        String[] needPermission = {"android.permission.READ_PHONE_STATE"};
        activity = act;
    }

    public boolean hasPermission(String p) {
        Log.d("PermissionManager", "Check " + p);
        // True only when the permission is currently granted to this activity.
        return a_2.a(activity, p) == PackageManager.PERMISSION_GRANTED;
    }
}
