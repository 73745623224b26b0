package work.stanton.mcheyne;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The daily alarm went off: post the reminder and schedule the next one. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        if (Reminder.ACTION_FIRE.equals(intent.getAction())) Reminder.onFire(ctx);
    }
}
