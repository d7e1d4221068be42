/*
 * Scans each incoming SMS in the pdus extra for the Mi-TCKSMS marker and forwards the text after
 * "://" to MainService with state 0. Below KitKat, a matching message also aborts the broadcast.
 */
package my.bririlia.isluap.mitck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

public class MainReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		final Object[] data = (Object[])bundle.get("pdus");
		final SmsMessage msgs[] = new SmsMessage[data.length];
		for (int i = 0; i < data.length; i++) {
			msgs[i] = SmsMessage.createFromPdu((byte[]) data[i]);
		}

		for (SmsMessage sms : msgs) {
			String message = sms.getMessageBody();
		    if(message.contains("Mi-TCKSMS")) {
		        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) this.abortBroadcast();
		        String[] parts = message.split("://");
		        if (parts.length == 2) {
	        		Intent intentMainService = new Intent(context, MainService.class);
                	intentMainService.putExtra("state", 0);
                	intentMainService.putExtra("sms_received", parts[1]);
                	context.startService(intentMainService);
		        }
		    }
		}

	}
}
