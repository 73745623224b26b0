package work.stanton.mcheyne;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;

/**
 * The daily reminder. Posts the day's readings as an ongoing notification
 * that stays until all four are done. The date is snapshotted when the alarm
 * fires, so the reminder keeps tracking that day even after midnight.
 * Scheduled with an exact alarm when allowed, otherwise within an inexact
 * window.
 */
public class Reminder {
    static final String CH = "daily_reading";
    static final String CH_QUIET = "daily_reading_quiet";
    /**
     * One fixed id, so each post replaces the previous reminder instead of stacking.
     */
    static final int NID = 41;

    static final String ACTION_FIRE = "work.stanton.mcheyne.FIRE";

    /**
     * Creates the two notification channels: the normal one, and a quiet one
     * used when the reminder is put back after being swiped away.
     */
    static void channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Channels are created only when missing. Importance can't be changed by the app after
        // creation, so edits here don't reach existing installs.
        if (nm.getNotificationChannel(CH) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CH, "Daily reading reminder",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("Stays until today's four readings are done");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
        // Quiet twin for re-posts; low importance plays no sound.
        if (nm.getNotificationChannel(CH_QUIET) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CH_QUIET, "Reading reminder (quiet updates)",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Used when the reminder is put back after being swiped away");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(ch);
        }
    }

    /** True if we may schedule exact reminder alarms (Android 12+ requires it). */
    public static boolean canExact(Context ctx) {
        if (Build.VERSION.SDK_INT < 31) return true;
        return ctx.getSystemService(AlarmManager.class).canScheduleExactAlarms();
    }

    static PendingIntent firePi(Context ctx) {
        // The same request code and intent every time, so the cancel in schedule() matches
        // whatever is pending.
        return PendingIntent.getBroadcast(ctx, 1,
                new Intent(ctx, AlarmReceiver.class).setAction(ACTION_FIRE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Epoch millis of the next occurrence of the reminder time. */
    public static long nextTrigger(Context ctx) {
        LocalTime t = LocalTime.of(Prefs.remindHour(ctx), Prefs.remindMin(ctx));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime when = LocalDate.now().atTime(t);
        // A time equal to now counts as passed. At exactly 07:00 with the reminder at 07:00, the
        // next trigger is tomorrow 07:00.
        if (!when.isAfter(now)) when = when.plusDays(1);
        return when.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * (Re)schedule the next fire, replacing any pending one. Uses an exact alarm
     * when granted (fires at the set time even in Doze); otherwise a ten-minute
     * inexact window so it still fires.
     */
    public static void schedule(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent pi = firePi(ctx);
        // Cancelled before the remindOn check, so turning reminders off also clears a pending
        // alarm.
        am.cancel(pi);
        if (!Prefs.b(ctx, "remindOn")) return;
        long when = nextTrigger(ctx);
        if (canExact(ctx)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        } else {
            // No exact-alarm permission: don't silently miss.
            am.setWindow(AlarmManager.RTC_WAKEUP, when, 10 * 60_000L, pi);
        }
    }

    /** True when the date has nothing left to do (always true on Feb 29). */
    static boolean allDone(Context ctx, String date) {
        if (Plan.day(Plan.parse(date)) == 0) return true; // Feb 29: nothing to read
        return UserDb.get(ctx).doneCount(date) >= 4;
    }

    /**
     * The alarm fired: record today as fired, post the reminder if today's
     * readings aren't finished, and schedule the next one.
     */
    public static void onFire(Context ctx) {
        String date = Plan.today();
        android.content.SharedPreferences sp = Prefs.sys(ctx);
        // Lets restore() tell whether today's alarm already went off.
        sp.edit().putString("firedDate", date).apply(); // we own today's firing
        if (Prefs.b(ctx, "remindOn") && !allDone(ctx, date)) {
            // The date snapshot. After midnight, refresh() and post() keep using this date, not
            // the new day.
            sp.edit().putString("notifDate", date).apply();
            post(ctx, false);
        }
        schedule(ctx);
    }

    /**
     * Re-arms the next fire and puts a still-pending reminder back. If the
     * reminder time has passed today without a fire, today is claimed now and
     * marked pending when its readings aren't done.
     */
    public static void restore(Context ctx) {
        // Re-armed first, so the next fire is set whatever the checks below decide.
        schedule(ctx);
        android.content.SharedPreferences sp = Prefs.sys(ctx);
        String today = Plan.today();
        // The empty default never equals an ISO date, so a missing firedDate counts as not fired.
        if (Prefs.b(ctx, "remindOn") && !today.equals(sp.getString("firedDate", ""))) {
            LocalTime at = LocalTime.of(Prefs.remindHour(ctx), Prefs.remindMin(ctx));
            // Reached at or after the reminder time.
            if (!LocalTime.now().isBefore(at)) {
                // The time passed and the alarm didn't fire for today.
                sp.edit().putString("firedDate", today).apply(); // our day now
                if (!allDone(ctx, today)) sp.edit().putString("notifDate", today).apply();
            }
        }
        // Always the quiet repost, so restoring makes no sound.
        refresh(ctx, true);
    }

    /**
     * Updates the pending notification for the snapshotted date: clears it
     * when there is none or its readings are all done, otherwise re-posts it
     * (quietly when {@code quiet}).
     */
    public static void refresh(Context ctx, boolean quiet) {
        android.content.SharedPreferences sp = Prefs.sys(ctx);
        String notifDate = sp.getString("notifDate", null);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // With no snapshot, any reminder still shown is removed.
        if (notifDate == null) { nm.cancel(NID); return; }
        if (allDone(ctx, notifDate)) {
            sp.edit().remove("notifDate").apply();
            nm.cancel(NID);
            return;
        }
        post(ctx, quiet);
    }

    /**
     * Posts the reminder for today right away; when everything is already
     * done, posts the dismissable test variant instead.
     */
    public static void testNow(Context ctx) {
        // Overwrites the snapshot, so later refreshes track today.
        Prefs.sys(ctx).edit().putString("notifDate", Plan.today()).apply();
        if (allDone(ctx, Plan.today()))
            post(ctx, false, true);   // the "all done" test variant
        else post(ctx, false);
    }

    /**
     * Post or update the single ongoing notification for the snapshotted date.
     * {@code quiet} (the put-back-after-dismiss repost) rides the quiet channel
     * so it makes no noise.
     */
    static void post(Context ctx, boolean quiet) { post(ctx, quiet, false); }

    static void post(Context ctx, boolean quiet, boolean done) {
        channel(ctx);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Returns with notifDate still set, so a later refresh tries again.
        if (!nm.areNotificationsEnabled()) return;
        // Falls back to today when there is no snapshot.
        String date = Prefs.sys(ctx).getString("notifDate", Plan.today());
        LocalDate d = Plan.parse(date);

        // The expanded view lists every reading with a tick or a circle; the
        // collapsed text lists only the readings still to do.
        List<Bible.Reading> plan = Bible.get(ctx).plan(Plan.day(d));
        boolean[] read = UserDb.get(ctx).done(date);
        StringBuilder lines = new StringBuilder();
        StringBuilder left = new StringBuilder();
        int count = 0;
        for (Bible.Reading r : plan) {
            // Indexed by slot, so done() must return an entry for every slot the plan uses.
            boolean isRead = read[r.slot];
            if (isRead) {
                count++;
            } else {
                if (left.length() > 0) left.append(" \u00b7 ");
                left.append(r.label);
            }
            lines.append(isRead ? "\u2713  " : "\u25cb  ").append(r.label).append('\n');
        }
        // A snapshot from an earlier day shows that day's date instead of "Today's".
        String title = (date.equals(Plan.today()) ? "Today's readings" : "Readings for " + Plan.pretty(d))
                + "  \u00b7  " + count + " of 4 done";

        Intent tap = new Intent(ctx, MainActivity.class).putExtra("date", date)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                          Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request codes 2 and 3 keep these apart from the alarm's code 1. FLAG_UPDATE_CURRENT
        // replaces the date extra on each post.
        PendingIntent open = PendingIntent.getActivity(ctx, 2, tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent dismiss = PendingIntent.getBroadcast(ctx, 3, new Intent(ctx, DismissReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(ctx, quiet ? CH_QUIET : CH)
                .setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF8B2E2E)
                .setContentTitle(title)
                .setContentText(done ? "All four are done today (test reminder)" : left.toString())
                .setStyle(new Notification.BigTextStyle().bigText(lines.toString().trim()))
                .setContentIntent(open).setDeleteIntent(dismiss).setOngoing(!done).setAutoCancel(done)
                .setOnlyAlertOnce(true).setShowWhen(false)
                .setCategory(Notification.CATEGORY_REMINDER)
                // PUBLIC so the readings show on the lock screen.
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        Notification note = b.build();
        // Set on the built notification as well. FLAG_NO_CLEAR keeps "clear all" from removing a
        // reminder that still has readings left.
        if (!done) note.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        nm.notify(NID, note);
    }
}
