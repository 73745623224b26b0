package work.stanton.mcheyne;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The reminder was swiped away: put it back quietly while readings are left, else clear it. */
public class DismissReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) { Reminder.refresh(ctx, true); }
}
