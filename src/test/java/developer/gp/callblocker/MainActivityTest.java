/*
 * Runs MainActivity against the preference files it shares with IncomingCalls. A call logged
 * through IncomingCalls must appear on the logs page, and the mode, the notify flag and the
 * black-list entry set through the screen must be stored where IncomingCalls reads them.
 */
package developer.gp.callblocker;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    String mode(String prefs) {
        // Reads the file by its full name, with the callBlocker- prefix, to see exactly what the
        // screen stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefs, 0).getString("mode", null);
    }

    @Test
    public void listsLogsAndSavesWhatIncomingCallsReads() {
        new IncomingCalls().logBlockedCall(RuntimeEnvironment.getApplication(), "5551234", "none");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("page", "logs")).setup().get();
        ListView list = activity.findViewById(R.id.list);
        assertTrue(((String) list.getAdapter().getItem(0)).startsWith("5551234 "));

        ((RadioGroup) activity.findViewById(R.id.mode)).getChildAt(3).performClick();
        // Child 3 is block_black_only because MainActivity adds the buttons in a fixed order.
        assertEquals("block_black_only", mode("callBlocker-modes"));
        ((CheckBox) activity.findViewById(R.id.notify)).performClick();
        assertEquals("off", mode("callBlocker-notify-modes"));

        // Switching to the black page first makes add write into callBlocker-black.
        activity.findViewById(R.id.black).performClick();
        activity.findViewById(R.id.add).performClick();
        // With the field empty, add only shows this toast and stores nothing.
        assertEquals("Enter a number", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.number)).setText("5550000");
        activity.findViewById(R.id.add).performClick();
        assertEquals("5550000", list.getAdapter().getItem(0));
        assertTrue(new IncomingCalls().isNumberInList(activity, "5550000", "black"));
    }
}
