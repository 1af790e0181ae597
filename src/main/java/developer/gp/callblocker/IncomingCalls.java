/*
 * Decides whether each ringing call should be ended and, if so, ends it, logs it and may post a
 * notification. `onReceive` reads the incoming number and passes it to `shouldBlockCall`. That
 * method picks a rule from the stored block mode and may consult the white or black list
 * preferences or the contacts provider. A blocked call goes through `endCall`, then
 * `logBlockedCall`, and then a notification if the notify mode is `"on"`. All settings and logs
 * live in private `SharedPreferences` files whose names start with `"callBlocker-"`.
 */
package developer.gp.callblocker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

public class IncomingCalls extends BroadcastReceiver {

    /**
     * Both fields are reassigned on every `onReceive`; `endCall` fetches its own
     * `TelephonyManager` instead of using this field.
     */
    TelephonyManager telephonyManager;
    AudioManager audioManager;

    /**
     * With no stored mode this returns `"normal"`, under which `shouldBlockCall` blocks nothing.
     */
    private String getBlockMode(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences("callBlocker-modes", Context.MODE_PRIVATE);
        return sharedPrefs.getString("mode", "normal");
    }

    /**
     * Notifications are on by default, since a missing value reads as `"on"`.
     */
    private String getNotifyMode(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences("callBlocker-notify-modes", Context.MODE_PRIVATE);
        return sharedPrefs.getString("mode", "on");
    }

    private boolean isWhitelisted(Context context, String number){ return isNumberInList(context, number, "white"); }
    private boolean isBlacklisted(Context context, String number){ return isNumberInList(context, number, "black"); }

    /**
     * Any failure, from lookup to the `endCall` invocation, is caught and printed, so the caller
     * goes on to log and notify even if the call was not ended.
     */
    public void endCall(final Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // the hidden ITelephony interface is reached through reflection
            Class<?> c = Class.forName(telephonyManager.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);
            telephonyService.endCall();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A mode string that matches no case falls through to the final return, so the call is
     * allowed. In the whitelist-plus-contacts mode both checks must fail to block. For example, a
     * number that is not whitelisted but is a saved contact gets a real name, not the sentinel, so
     * the call is allowed.
     */
    public boolean shouldBlockCall(Context context, String incomingNumber) {
        switch (getBlockMode(context)){

            case "block_all": return true;
            case "normal": return false;

            case "allow_white_only": {
                if (!isWhitelisted(context, incomingNumber))
                    return true;
                break;
            }
            case "block_black_only": {
                if (isBlacklisted(context, incomingNumber))
                    return true;
                break;
            }

            case "allow_contacts_only": {
                String contactName = lookupContactName(context, incomingNumber);
                if (contactName.equals("unknown-i54nim4f52wuty0dj412"))
                    return true;
                break;
            }
            case "allow_white_contacts_only": {
                String contactName = lookupContactName(context, incomingNumber);
                if (!isWhitelisted(context, incomingNumber) && contactName.equals("unknown-i54nim4f52wuty0dj412"))
                    return true;
                break;
            }

        }
        return false;
    }

    /**
     * The list file's keys are the numbers themselves, and values are ignored.
     * `PhoneNumberUtils.compare` matches despite formatting differences. An empty list returns
     * false, so `"allow_white_only"` with no whitelist entries blocks every call.
     */
    public boolean isNumberInList(Context context, String number, String which) {
        SharedPreferences sharedPrefs = context.getSharedPreferences("callBlocker-" + which, Context.MODE_PRIVATE);
        Map<String, ?> numbers = sharedPrefs.getAll();
        for (Map.Entry<String, ?> entry : numbers.entrySet()) {
            if (PhoneNumberUtils.compare(number, entry.getKey())) return true;
        }
        return false;
    }

    // returns the sentinel "unknown-..." string when the number is not a contact
    public String lookupContactName(Context context, String incomingNumber) {
        // `PhoneLookup` filters by the encoded number, and the first matching row's display name
        // is returned.
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(incomingNumber));
        String[] projection = new String[]{PhoneLookup._ID,
                PhoneLookup.NUMBER,
                PhoneLookup.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            }else{
                return "unknown-i54nim4f52wuty0dj412";
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keys take the form `<epoch seconds>-i-<random UUID>`. The UUID keeps two calls blocked in
     * the same second from overwriting each other.
     */
    public void logBlockedCall(Context context, String incomingNumber, String mode) {

        Long tsLong = System.currentTimeMillis() / 1000;
        SharedPreferences sharedPrefs = context.getSharedPreferences("callBlocker-logs", Context.MODE_PRIVATE);
        Map<String, ?> allLogs = sharedPrefs.getAll();

        // drop log entries older than three days
        for (Map.Entry<String, ?> log : allLogs.entrySet()) {

            // The text before `"-i-"` is the timestamp. A key without a numeric prefix makes
            // `parseInt` throw, and `onReceive` catches that around this call.
            String logKey = log.getKey().split("-i-")[0];
            int loggedAt = Integer.parseInt(logKey);
            // For example, with the time now at 300000 an entry logged at 40000 is 260000 seconds
            // old, which exceeds 259200, so it is removed. Each removal commits synchronously
            // through its own editor.
            if (tsLong - loggedAt > 259200) {
                context.getSharedPreferences("callBlocker-logs", Context.MODE_PRIVATE).edit()
                        .remove(log.getKey()).commit();
            }
        }

        // The entry is stored as JSON-shaped text built by concatenation. The mode field records
        // the argument passed in.
        String blockingMessage = "{ \"mode\": \"" + mode + "\", " +
                "\"tel\": \"" + incomingNumber + "\", " +
                "\"date\": \"" + tsLong.toString() + "\" }";

        SharedPreferences.Editor editor = context.getSharedPreferences("callBlocker-logs", Context.MODE_PRIVATE).edit();
        editor.putString(tsLong.toString() + "-i-" + UUID.randomUUID().toString(), blockingMessage);
        editor.apply();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Only the ringing state is handled, and other state broadcasts are ignored. A missing
            // state extra makes `equals` throw, which the outer catch absorbs.
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                if (shouldBlockCall(context, incomingNumber)) {
                    endCall(context);
                    try {
                        // Logging failures are caught here so that a bad log entry does not stop
                        // the notification from being posted.
                        logBlockedCall(context, incomingNumber, "none");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (getNotifyMode(context).equals("on")) {

                        NotificationCompat.Builder b = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_b_name)
                                .setAutoCancel(true)
                                .setContentTitle("Call Blocker")
                                .setContentText(incomingNumber + " is blocked");

                        Intent resultIntent = new Intent(context, MainActivity.class);

                        resultIntent.putExtra("page", "logs");

                        // Request code 0 with `FLAG_UPDATE_CURRENT` reuses one pending intent and
                        // refreshes its extras, so it always carries `"page"` set to `"logs"`.
                        PendingIntent resultPendingIntent =
                                PendingIntent.getActivity(
                                        context,
                                        0,
                                        resultIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT
                                );
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        b.setContentIntent(resultPendingIntent);
                        // The fixed id 0 makes each new blocked-call notification replace the
                        // previous one rather than stack.
                        notificationManager.notify(0, b.build());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
