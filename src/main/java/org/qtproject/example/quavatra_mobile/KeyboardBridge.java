/*
 * Shows the on-screen keyboard for an activity. showSoftKeyboard searches the window's decor view
 * depth-first for the first view that reports itself as a text editor. If there is none it uses
 * the currently focused view, and failing that the decor view itself. It then asks the input
 * method manager to show input on that target. findTextEditor is the recursive search helper.
 */
package org.qtproject.example.quavatra_mobile;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardBridge {
    private static final String TAG = "Invi6ibleKeyboard";

    private KeyboardBridge() {
    }

    /**
     * Returns false only when there is no activity, no view to target or no input method service.
     * It returns true once a show has been attempted, even if showSoftInput reported failure and
     * the forced toggle was used instead.
     */
    public static boolean showSoftKeyboard(final Activity activity) {
        if (activity == null) {
            return false;
        }

        View target = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
        View editor = findTextEditor(target);
        if (editor == null) {
            editor = activity.getCurrentFocus();
        }
        if (editor != null) {
            target = editor;
        }
        if (target == null) {
            return false;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return false;
        }

        // Focus and restartInput come first so the input method binds to the target before
        // showSoftInput. When the implicit request returns false, toggleSoftInput forces the
        // keyboard up without naming a view.
        target.requestFocus();
        imm.restartInput(target);
        boolean shown = imm.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        if (!shown) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        Log.i(TAG, "show target=" + target.getClass().getName()
                + " textEditor=" + target.onCheckIsTextEditor()
                + " shown=" + shown);
        return true;
    }

    /**
     * Pre-order, depth-first search: a view is tested before its children, and children are tried
     * in index order. So the first editor in layout order wins, and null comes back when the
     * subtree holds none.
     */
    private static View findTextEditor(View root) {
        if (root == null) {
            return null;
        }
        if (root.onCheckIsTextEditor()) {
            return root;
        }
        if (!(root instanceof ViewGroup)) {
            return null;
        }

        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View result = findTextEditor(group.getChildAt(i));
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
