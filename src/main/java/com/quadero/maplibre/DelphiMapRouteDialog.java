/*
 * Shows a yes/no AlertDialog on the main thread and holds its answer for a caller that polls, plus
 * a static message dialog with one button. show marks a request pending under a new generation
 * token and posts the dialog build; the dismiss listener reports the choice through finish, which
 * ignores tokens made stale by close. Callers poll isPending and read the answer once with
 * takeDecision: 1 for the positive button, -1 for the negative button, dismissal without a choice
 * or any failure, and 0 when there is none. close is final: it bumps the generation, clears the
 * state and dismisses any open dialog.
 */
package com.quadero.maplibre;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.ref.WeakReference;

/** Small native Android route confirmation dialog. */
public final class DelphiMapRouteDialog {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * A non-Activity context stores null, so every show finishes at once with -1.
     */
    private final WeakReference<Activity> activity;
    private AlertDialog dialog;
    private boolean showing;
    private int decision;
    private int generation;
    private boolean closed;

    public DelphiMapRouteDialog(Context context) {
        activity = new WeakReference<>(context instanceof Activity
                ? (Activity) context : null);
    }

    /**
     * Stays true until takeDecision consumes the answer, and show refuses a new dialog meanwhile.
     */
    public synchronized boolean isPending() { return showing || decision != 0; }
    public synchronized int takeDecision() {
        int value = decision; decision = 0; return value;
    }

    private synchronized boolean current(int expectedGeneration) {
        return !closed && generation == expectedGeneration;
    }

    private synchronized void finish(int expectedGeneration, int result) {
        // A token from before close or from an earlier show cannot overwrite the current state.
        if (!current(expectedGeneration)) return;
        showing = false; decision = result; dialog = null;
    }

    public synchronized void show(String title, String body, String yes, String no) {
        if (closed || isPending()) return;
        final int token = ++generation;
        showing = true;
        MAIN.post(() -> {
            if (!current(token)) return;
            Activity owner = activity.get();
            if (owner == null || owner.isFinishing() || owner.isDestroyed()) {
                finish(token, -1); return;
            }
            // Starts at -1, so closing the dialog with back or an outside tap reports a negative
            // answer; each button sets its value before the dialog dismisses and the listener
            // reports it.
            final int[] choice = {-1};
            try {
                AlertDialog alert = new AlertDialog.Builder(owner)
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(yes,
                                (dlg, which) -> choice[0] = 1)
                        .setNegativeButton(no,
                                (dlg, which) -> choice[0] = -1)
                        .create();
                alert.setOnDismissListener(dlg ->
                        finish(token, choice[0]));
                // Checked again because close may have run between the post and this point; this
                // refers to the enclosing instance, the same lock as the synchronized methods.
                synchronized (this) {
                    if (!current(token)) return;
                    dialog = alert;
                }
                alert.show();
            } catch (RuntimeException exception) {
                finish(token, -1);
                Log.w("CronyMap", "Cannot show route confirmation", exception);
            }
        });
    }

    public synchronized void close() {
        closed = true;
        generation++;
        decision = 0;
        showing = false;
        // The dismiss listener then calls finish with an old token, which is ignored.
        MAIN.post(() -> {
            AlertDialog current;
            synchronized (this) {
                current = dialog;
                dialog = null;
            }
            if (current != null) current.dismiss();
        });
    }

    public static void showMessage(Context context, String title, String body,
            String close) {
        Activity owner = context instanceof Activity ? (Activity) context : null;
        // Non-Activity contexts show nothing; the button has no listener and only closes the
        // dialog.
        if (owner == null) return;
        MAIN.post(() -> {
            if (owner.isFinishing() || owner.isDestroyed()) return;
            try {
                new AlertDialog.Builder(owner)
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(close, null)
                        .show();
            } catch (RuntimeException exception) {
                Log.w("CronyMap", "Cannot show navigation message", exception);
            }
        });
    }
}
