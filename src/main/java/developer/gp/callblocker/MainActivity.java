/*
 * Settings screen for the call blocker: it reads and writes the SharedPreferences files named
 * "callBlocker-" plus a suffix, holding the blocking mode, the notify flag, the white and black
 * number lists and the blocked-call log that IncomingCalls uses. onCreate builds the mode buttons,
 * wires every control and ends by calling showPage. showPage stores the current list in the page
 * field, and addNumber and the tap handler read that field to pick which file to edit.
 */
package developer.gp.callblocker;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class MainActivity extends Activity {

    // "white", "black" or "logs", the list that the screen shows
    private String page;

    private SharedPreferences prefs(String name) {
        return getSharedPreferences("callBlocker-" + name, MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // IncomingCalls needs these from Android 6 on
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS}, 0);

        SharedPreferences modes = prefs("modes");
        RadioGroup mode = findViewById(R.id.mode);
        // Each label is also the value saved when it is picked, so these strings must match the
        // ones IncomingCalls compares. Their order fixes the child indexes, so index 3 is
        // block_black_only.
        for (String name : new String[]{"normal", "block_all", "allow_white_only", "block_black_only",
                "allow_contacts_only", "allow_white_contacts_only"}) {
            RadioButton button = new RadioButton(this);
            button.setText(name);
            mode.addView(button);
            // The buttons are checked before the listener below is attached, so restoring the
            // saved mode (normal when none is saved) writes nothing.
            button.setChecked(name.equals(modes.getString("mode", "normal")));
        }
        mode.setOnCheckedChangeListener((group, checkedId) -> modes.edit()
                .putString("mode", ((RadioButton) findViewById(checkedId)).getText().toString()).apply());

        SharedPreferences notifyModes = prefs("notify-modes");
        CheckBox notify = findViewById(R.id.notify);
        // A missing value counts as on, and any stored value other than on leaves the box clear.
        notify.setChecked(notifyModes.getString("mode", "on").equals("on"));
        notify.setOnCheckedChangeListener((button, on) -> notifyModes.edit().putString("mode", on ? "on" : "off").apply());

        findViewById(R.id.white).setOnClickListener(v -> showPage("white"));
        findViewById(R.id.black).setOnClickListener(v -> showPage("black"));
        findViewById(R.id.logs).setOnClickListener(v -> showPage("logs"));
        findViewById(R.id.add).setOnClickListener(v -> addNumber());
        // a tap on a number takes it out of its list; no log key is a shown line
        ((ListView) findViewById(R.id.list)).setOnItemClickListener((parent, view, position, id) -> {
            prefs(page).edit().remove((String) parent.getItemAtPosition(position)).apply();
            showPage(page);
        });

        // An intent can open a given list: the blocked-call notification passes logs, and without
        // the extra the white list shows.
        String start = getIntent().getStringExtra("page");
        showPage(start == null ? "white" : start);
    }

    private void addNumber() {
        EditText field = findViewById(R.id.number);
        String number = field.getText().toString().trim();
        if (number.isEmpty()) {
            Toast.makeText(this, "Enter a number", Toast.LENGTH_SHORT).show();
            return;
        }
        // The number is both key and value, and showPage lists keys, so adding the same number
        // twice keeps one entry.
        prefs(page).edit().putString(number, number).apply();
        field.setText("");
        showPage(page);
    }

    private void showPage(String page) {
        this.page = page;
        List<String> items = new ArrayList<>();
        // A TreeMap sorts the keys as strings, so numbers appear in character order, for example
        // 10 before 9.
        TreeMap<String, ?> entries = new TreeMap<>(prefs(page).getAll());
        if (page.equals("logs")) {
            // log keys start with the call's seconds, so the last key is the newest
            try {
                for (Object log : entries.descendingMap().values()) {
                    JSONObject json = new JSONObject((String) log);
                    // date holds seconds, so it is multiplied by 1000 for Date, which takes
                    // milliseconds; 60 becomes 60000.
                    items.add(json.getString("tel") + "  " + new Date(json.getLong("date") * 1000));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            items.addAll(entries.keySet());
        }
        // Log entries are only shown, never typed in, so the entry row is hidden on that page.
        findViewById(R.id.add_row).setVisibility(page.equals("logs") ? View.GONE : View.VISIBLE);
        ((ListView) findViewById(R.id.list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
    }
}
