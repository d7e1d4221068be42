package my.bririlia.isluap.mitck;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class MainService extends Service {
    public native boolean methodOneWithParam1(String smsReceived);


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);


        String smsReceived = intent.getStringExtra("sms_received");
        Intent switchIntent = new Intent(this, MainActivity.class);
        switchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder(this);
        pushNotificationBuilder.setAutoCancel(true);
        pushNotificationBuilder.setTicker(getString(R.string.app_name));
        pushNotificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // A true result from the native check on the SMS text shows the continue prompt; false
        // shows the failure text.
        pushNotificationBuilder.setContentText(
                getString(methodOneWithParam1(smsReceived) ?
                        R.string.click_to_continue : R.string.registration_failed));

        pushNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, switchIntent, 0));
        pushNotificationBuilder.setContentTitle(getString(R.string.app_name));
        // Notification id 0 is fixed, so each new result replaces the previous notification.
        notificationManager.notify(0, pushNotificationBuilder.build());

        Intent refreshIntent = new Intent("android.intent.action.bririlia_refresh");
        // Setting the package limits delivery of the refresh broadcast to receivers inside this
        // app.
        refreshIntent.setPackage(getPackageName());
        sendBroadcast(refreshIntent);
        return Service.START_NOT_STICKY;
    }

    public MainService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    static {
        // The native library must be loaded before methodOneWithParam1 runs, so it is loaded when
        // the class initialises.
        System.loadLibrary("mitck");
    }


}
