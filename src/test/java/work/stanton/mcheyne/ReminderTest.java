/*
 * Robolectric tests of the daily reading reminder. The alarm and notification shadows stand in for
 * the system services. Setup grants the notification permission and exact alarms, so each test
 * starts from the permitted case. The reminder is notification 41, posted on "daily_reading", or
 * on "daily_reading_quiet" when it is reposted after a swipe. Prefs.sys records the dates a
 * reminder was fired and posted.
 */
package work.stanton.mcheyne;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static work.stanton.mcheyne.MainActivityTest.find;
import static work.stanton.mcheyne.SettingsActivityTest.row;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;

public class ReminderTest extends AppTest {
    ShadowAlarmManager alarms;
    ShadowNotificationManager notes;
    String today;

    @Before public void setUp() {
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notes = shadowOf(app.getSystemService(NotificationManager.class));
        notes.setNotificationsEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // This is the date string the done flags and the recorded dates are keyed by.
        today = Plan.today();
    }

    @Test public void dailyReminder() throws Exception {
        // Starting off means the row click below turns reminders on.
        Prefs.set(app, "remindOn", false);
        Activity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both permissions are granted, so neither prompt row is shown.
        assertNull(find(s.getWindow().getDecorView(), "Allow notifications"));
        assertNull(find(s.getWindow().getDecorView(), "Allow exact alarms"));
        row(s, "Remind me every day");
        // The toggle schedules on its own thread.
        for (int i = 0; i < 500 && alarms.peekNextScheduledAlarm() == null; i++) Thread.sleep(10);
        // getNextScheduledAlarm takes this alarm off the shadow's list, so the later peek sees
        // only the alarm set by the fire.
        ScheduledAlarm a = alarms.getNextScheduledAlarm();
        assertEquals(Reminder.nextTrigger(app), a.triggerAtTime);

        // The alarm fires: the day's readings are posted and the next fire is set.
        send(a.operation);
        Notification n = notes.getNotification(41);
        assertEquals("daily_reading", n.getChannelId());
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification text must contain the label of every reading planned for today.
        for (Bible.Reading r : Bible.get(app).plan(Plan.day(LocalDate.now())))
            assertTrue(text, text.contains(r.label));
        assertNotNull(alarms.peekNextScheduledAlarm());

        // Swiped away, it comes back quietly.
        send(n.deleteIntent);
        assertEquals("daily_reading_quiet", notes.getNotification(41).getChannelId());

        // A restart re-arms the alarm and puts the pending reminder back.
        app.getSystemService(NotificationManager.class).cancelAll();
        alarms.getScheduledAlarms().forEach(x -> app.getSystemService(AlarmManager.class).cancel(x.operation));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Reminder.nextTrigger(app), alarms.peekNextScheduledAlarm().triggerAtTime);
        assertNotNull(notes.getNotification(41));

        app.getSystemService(NotificationManager.class).cancelAll();
        // A test reminder posts at once on the normal channel.
        row(s, "Send a test reminder");
        n = notes.getNotification(41);
        assertEquals("daily_reading", n.getChannelId());

        // All four done: swiping it away leaves it gone.
        for (int slot = 0; slot < 4; slot++) UserDb.get(app).setDone(today, slot, true);
        send(n.deleteIntent);
        assertNull(notes.getNotification(41));

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A fresh settings screen is needed to see the changed permissions.
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(find(s.getWindow().getDecorView(), "Allow notifications"));
        assertNotNull(find(s.getWindow().getDecorView(), "Allow exact alarms"));
    }

    /**
     * Suppose it is 09:30:15 and the reminder is set for 09:30. That minute counts as passed, so
     * the next trigger is tomorrow at 09:30.
     */
    @Test public void setMinuteCountsAsPassed() {
        LocalTime now = LocalTime.now();
        Prefs.p(app).edit().putInt("remindHour", now.getHour()).putInt("remindMin", now.getMinute()).apply();
        long want = LocalDate.now().plusDays(1).atTime(now.getHour(), now.getMinute())
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertEquals(want, Reminder.nextTrigger(app));
    }

    @Test public void doneDaysGetNoReminder() {
        // A leap day maps to plan day 0, which has no readings, so it counts as done.
        assertTrue(Reminder.allDone(app, "2028-02-29"));
        SharedPreferences sys = Prefs.sys(app);
        // A reminder is posted first so there is one for refresh to clear.
        Reminder.testNow(app);
        for (int slot = 0; slot < 4; slot++) UserDb.get(app).setDone(today, slot, true);
        // Marking the last one read clears the reminder and its date.
        Reminder.refresh(app, false);
        assertNull(notes.getNotification(41));
        assertNull(sys.getString("notifDate", null));
        // A fire on a finished day posts nothing but still claims the day.
        Reminder.onFire(app);
        assertNull(notes.getNotification(41));
        assertEquals(today, sys.getString("firedDate", null));
    }

    @Test public void restoreClaimsAMissedDay() {
        // 00:00 has always passed today.
        Prefs.p(app).edit().putInt("remindHour", 0).putInt("remindMin", 0).apply();
        Reminder.restore(app);
        assertEquals(today, Prefs.sys(app).getString("firedDate", null));
        assertEquals(today, Prefs.sys(app).getString("notifDate", null));
        assertNotNull(notes.getNotification(41));
    }

    @Test public void scheduleExactWindowedOrNone() {
        Reminder.schedule(app);
        ScheduledAlarm a = alarms.peekNextScheduledAlarm();
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, a.getWindowLengthMs());
        assertTrue(a.allowWhileIdle);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Reminder.schedule(app);
        // Rescheduling replaces the earlier alarm rather than adding a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        a = alarms.peekNextScheduledAlarm();
        // Without exact alarms, the alarm fires within a 600,000 ms window (10 minutes) that
        // starts at the trigger time.
        assertEquals(10 * 60_000L, a.getWindowLengthMs());
        assertEquals(Reminder.nextTrigger(app), a.triggerAtTime);
        // Turning reminders off clears the pending alarm.
        Prefs.set(app, "remindOn", false);
        Reminder.schedule(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Idles after sending so the receiver that the intent reaches has run before the caller
     * asserts.
     */
    static void send(android.app.PendingIntent pi) throws Exception {
        pi.send();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
