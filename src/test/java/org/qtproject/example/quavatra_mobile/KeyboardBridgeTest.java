/*
 * Checks that KeyboardBridge.showSoftKeyboard moves focus to the layout's EditText and that the
 * shadow InputMethodManager then reports the soft keyboard as visible. It also checks that a null
 * activity gives false.
 */
package org.qtproject.example.quavatra_mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardBridgeTest {
    @Test
    public void focusesTheTextEditorAndShowsTheKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        Button button = new Button(activity);
        button.setFocusableInTouchMode(true);
        EditText editor = new EditText(activity);
        layout.addView(button);
        layout.addView(editor);
        activity.setContentView(layout);
        // The button is made focusable in touch mode and focused first, so the editor only has
        // focus if showSoftKeyboard moved it there.
        button.requestFocus();

        assertTrue(KeyboardBridge.showSoftKeyboard(activity));
        assertTrue(editor.hasFocus());
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        assertFalse(KeyboardBridge.showSoftKeyboard(null));
    }
}
