/*
 * Robolectric tests for IncomingCalls. They set its inputs by writing the same callBlocker-
 * preference files the app uses, then either send a ringing phone-state broadcast for 5551234 or
 * call shouldBlockCall directly. After that they check the log file and the posted notifications.
 * Robolectric gives each test fresh preferences, so no mode is stored unless a test sets one.
 */
package developer.gp.callblocker;

import static org.junit.Assert.*;
import static android.telephony.TelephonyManager.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import com.android.providers.contacts.ContactsProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallsTest {

    Application app = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the value is in place before ring() or shouldBlockCall reads
     * it.
     */
    void set(String prefs, String key, String value) {
        app.getSharedPreferences("callBlocker-" + prefs, 0).edit().putString(key, value).commit();
    }

    Map<String, ?> ring() {
        app.sendBroadcast(new Intent(ACTION_PHONE_STATE_CHANGED).putExtra(EXTRA_STATE, EXTRA_STATE_RINGING)
                .putExtra(EXTRA_INCOMING_NUMBER, "5551234"));
        // The broadcast is queued on Robolectric's paused main looper, and idle() delivers it so
        // the receiver has finished before the log file is read.
        shadowOf(Looper.getMainLooper()).idle();
        return app.getSharedPreferences("callBlocker-logs", 0).getAll();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void blockAllLogsAndNotifies() {
        set("modes", "mode", "block_all");
        Map<String, ?> logs = ring();
        assertEquals(1, logs.size());
        String key = logs.keySet().iterator().next();
        // Key form: the call time in seconds, then -i-, then a 36-character id of hex digits and
        // dashes, as a UUID string has.
        assertTrue(key, key.matches("\\d+-i-[0-9a-f-]{36}"));
        // The JSON text is compared exactly, spacing included, and its date must equal the seconds
        // in the key.
        assertEquals("{ \"mode\": \"none\", \"tel\": \"5551234\", \"date\": \"" + key.split("-i-")[0] + "\" }", logs.get(key));
        Notification n = notifications().get(0);
        assertEquals("5551234 is blocked", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The page extra is the one MainActivity reads to open on its log list.
        assertEquals("logs", open.getStringExtra("page"));
    }

    @Test
    public void notifyOffOrNormalModeSendsNoNotification() {
        // With no mode stored, a call is neither blocked nor logged.
        assertTrue(ring().isEmpty());
        set("modes", "mode", "block_all");
        set("notify-modes", "mode", "off");
        assertEquals(1, ring().size());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void modesFollowListsAndContacts() {
        set("white", "555 1111", "");
        set("black", "5552222", "");
        // Registers the test ContactsProvider under the contacts authority so that contact lookups
        // find 5553333.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ContentValues contact = new ContentValues();
        contact.put(PhoneLookup.NUMBER, "5553333");
        contact.put(PhoneLookup.DISPLAY_NAME, "Ann");
        app.getContentResolver().insert(PhoneLookup.CONTENT_FILTER_URI, contact);
        // which of 5551111 (white), 5552222 (black), 5553333 (contact), 5554444 each mode blocks
        String[][] modes = {{"allow_white_only", "-+++"}, {"block_black_only", "-+--"},
                {"allow_contacts_only", "++-+"}, {"allow_white_contacts_only", "-+-+"}, {"unknown", "----"}};
        for (String[] mode : modes) {
            set("modes", "mode", mode[0]);
            for (int i = 0; i < 4; i++)
                assertEquals(mode[0] + i, mode[1].charAt(i) == '+', new IncomingCalls().shouldBlockCall(app, "555" + (i + 1) * 1111));
        }
    }

    @Test
    public void loggingDropsEntriesOlderThanThreeDays() {
        // 259200 seconds is three days. The old entry is 100 s past that and the new one 100 s
        // inside it.
        long now = System.currentTimeMillis() / 1000;
        set("logs", (now - 259300) + "-i-old", "");
        set("logs", (now - 259100) + "-i-new", "");
        set("modes", "mode", "block_all");
        Map<String, ?> logs = ring();
        // The two left are the new entry and the call just logged, so the old one was dropped
        // while logging.
        assertEquals(2, logs.size());
        assertTrue(logs.containsKey((now - 259100) + "-i-new"));
    }
}
