/*
 * Calls the XrayTraceInstrument hooks the way instrumented UI callbacks would, then reads the
 * resulting ir records from the data cache through Records. One case covers clicks, checks, list
 * clicks and scrolls, and the back key. The others cover text watchers wrapped by
 * addTextChangedListener, including a password field and removal, and a text change made inside a
 * click. Records.reset runs first in each case so earlier records do not mix in.
 */
package com.baidu.xray.agent.tracetest;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.xray.agent.instrument.XrayTraceInstrument;
import com.baidu.xray.agent.trace.ControlEvent;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InteractionTraceTest {

    /**
     * One started activity serves as the context, and its class name is the page each record
     * carries.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void clicksChecksListsAndKeysGiveIrEvents() throws Exception {
        Records.reset();
        Button button = new Button(activity);
        XrayTraceInstrument.enterViewOnClick(this, button);
        XrayTraceInstrument.exitViewOnClick();
        XrayTraceInstrument.enterCompoundButtonOnCheckChanged(this, new CheckBox(activity), true);
        XrayTraceInstrument.exitCompoundButtonOnCheckChanged();
        XrayTraceInstrument.enterRadioGroupOnCheckChanged(this, new RadioGroup(activity), 7);
        XrayTraceInstrument.exitRadioGroupOnCheckChanged();
        ListView list = new ListView(activity);
        XrayTraceInstrument.enterAdapterViewOnItemClick(this, list, new TextView(activity), 2, 5L);
        XrayTraceInstrument.exitAdapterViewOnItemClick();
        // onScroll is entered with no exit; the single ListViewScroll record combines its
        // positions with the scroll state given next.
        XrayTraceInstrument.enterAbsListViewOnScroll(this, list, 3, 4, 20);
        XrayTraceInstrument.enterAbsListViewOnScrollStateChanged(this, list, 0);
        XrayTraceInstrument.exitAbsListViewOnScrollStateChanged();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        XrayTraceInstrument.enterOnKeyDown(activity, KeyEvent.KEYCODE_BACK, back);
        XrayTraceInstrument.exitOnKeyDown();

        // Six records are expected, because onScroll and the state change together give one.
        List<JSONArray> ir = Records.await("ir", 6);
        assertEquals(6, ir.size());
        String page = "android.app.Activity";
        String[][] expected = {
                {"ButtonClick", "(0,0)"},
                {"CompoundButton", "((0,0),isChecked=true)"},
                {"RadioGroup", "((0,0)checkId=7)"},
                {"ListViewClick", "(positoin=2,id =5)"},
                {"ListViewScroll", "(scrollState = 0,firstVisibleItem = 3,visibleItemCount = 4,totalItemCount = 20)"},
                {"Physical Button", "(" + back + ")"},
        };
        // Fields checked: 2 is the page, 4 the event kind, 7 the description text.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(page, ir.get(i).getString(2));
            assertEquals(expected[i][0], ir.get(i).getString(4));
            assertEquals(expected[i][1], ir.get(i).getString(7));
        }
        // The back-key record also has a key summary at field 5, and its field 0 is the event id
        // kept in ControlEvent.lastEvent.
        assertEquals("KeyEvent(keyCode=4)", ir.get(5).getString(5));
        assertEquals(ControlEvent.lastEvent, ir.get(5).getString(0));
    }

    @Test
    public void editTextInputIsRecordedAndAppWatcherStillFires() throws Exception {
        Records.reset();
        List<String> seen = new ArrayList<>();
        EditText name = new EditText(activity);
        TextWatcher watcher = watcher(seen);
        // The hook wraps the watcher, so the app's watcher still sees each change while a record
        // is made.
        XrayTraceInstrument.addTextChangedListener(name, watcher);
        name.setText("hello");
        EditText password = new EditText(activity);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // the same watcher on the password field gets a wrapper of its own, with its own check
        XrayTraceInstrument.addTextChangedListener(password, watcher);
        password.setText("secret");
        // Removing through the hook finds the wrapper made for this field, so the later text gone
        // reaches no watcher here.
        XrayTraceInstrument.removeTextChangedListener(name, watcher);
        // a watcher the hook never wrapped is removed through the method EditText inherits
        TextWatcher direct = watcher(seen);
        name.addTextChangedListener(direct);
        XrayTraceInstrument.removeTextChangedListener(name, direct);
        name.setText("gone");
        // A TextView subclass that is no EditText: the watcher is added as it is, through the
        // public method that TextView declares.
        TextView label = new TextView(activity) {
        };
        // The label's change reaches the watcher but makes no ir record.
        XrayTraceInstrument.addTextChangedListener(label, watcher(seen));
        label.setText("plain");

        assertEquals(List.of("hello", "secret", "plain"), seen);
        // Gives any late record time to land, since await returns as soon as two have come and the
        // count must be exactly 2.
        Thread.sleep(200);
        List<JSONArray> ir = Records.await("ir", 2);
        assertEquals(2, ir.size());
        assertEquals("EditText", ir.get(0).getString(4));
        // The name field's record carries its text after the position.
        assertEquals("(0,0)hello", ir.get(0).getString(7));
        // The password field's record carries no text.
        assertEquals("(0,0)", ir.get(1).getString(7));
    }

    @Test
    public void textSetInsideClickKeepsBothEvents() throws Exception {
        Records.reset();
        EditText field = new EditText(activity);
        XrayTraceInstrument.addTextChangedListener(field, watcher(new ArrayList<String>()));
        // The text changes between the enter and exit of the click.
        XrayTraceInstrument.enterViewOnClick(this, new Button(activity));
        field.setText("typed");
        XrayTraceInstrument.exitViewOnClick();

        List<JSONArray> ir = Records.await("ir", 2);
        // The text record comes first, so the click record is written only at the exit.
        assertEquals("EditText", ir.get(0).getString(4));
        assertEquals("ButtonClick", ir.get(1).getString(4));
    }

    private static TextWatcher watcher(final List<String> seen) {
        return new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Only afterTextChanged records, so seen holds the full field value after each change.
            public void afterTextChanged(Editable s) {
                seen.add(s.toString());
            }
        };
    }
}
