/*
 * Tests DelphiMapRouteDialog, which shows a yes/no AlertDialog and keeps the answer until it is
 * polled. takeDecision gives 1 for yes, -1 for no or a dismissal, and 0 while nothing is ready,
 * and it consumes the answer. isPending stays true from show until the answer is taken, and any
 * show in that time is dropped. Without an Activity, nothing is shown and the answer is -1.
 * showMessage shows a one-button notice.
 */
package com.quadero.maplibre;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DelphiMapRouteDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static AlertDialog shown() {
        // show posts its work, so the main looper must run before the latest dialog is read. The
        // result is null if nothing was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void yesIsTakenOnce() {
        DelphiMapRouteDialog dialog = new DelphiMapRouteDialog(activity);
        dialog.show("Route", "Go there?", "Yes", "No");
        AlertDialog alert = shown();
        assertTrue(alert.isShowing());
        assertEquals("Route", shadowOf(alert).getTitle().toString());
        assertEquals("Go there?", shadowOf(alert).getMessage().toString());
        assertEquals("No", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(dialog.isPending());
        // 0 while the dialog is still open. Taking it does not end the pending state.
        assertEquals(0, dialog.takeDecision());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertEquals(1, dialog.takeDecision());
        // The yes is handed out only once, and then the dialog is no longer pending.
        assertEquals(0, dialog.takeDecision());
        assertFalse(dialog.isPending());
    }

    @Test
    public void noOrDismissIsMinusOneAndPendingBlocksShow() {
        DelphiMapRouteDialog dialog = new DelphiMapRouteDialog(activity);
        dialog.show("Route", "A", "Yes", "No");
        AlertDialog first = shown();
        dialog.show("Route", "B", "Yes", "No");
        // The same dialog object means the second show was dropped while the first was open.
        assertSame(first, shown());
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The decision is still pending until taken, so this show is dropped too.
        dialog.show("Route", "C", "Yes", "No");
        assertSame(first, shown());
        assertEquals(-1, dialog.takeDecision());
        dialog.show("Route", "D", "Yes", "No");
        AlertDialog second = shown();
        assertNotSame(first, second);
        // Dismissing without pressing a button counts as no.
        second.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, dialog.takeDecision());
    }

    @Test
    public void closeDismissesAndEnds() {
        DelphiMapRouteDialog dialog = new DelphiMapRouteDialog(activity);
        dialog.show("Route", "A", "Yes", "No");
        AlertDialog alert = shown();
        // close dismisses the dialog and ends the pending state with no answer. Later shows open
        // nothing, so the latest dialog stays the closed one.
        dialog.close();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());
        assertFalse(dialog.isPending());
        assertEquals(0, dialog.takeDecision());
        dialog.show("Route", "B", "Yes", "No");
        assertSame(alert, shown());
        assertFalse(dialog.isPending());
    }

    @Test
    public void withoutActivityResolvesToNo() {
        DelphiMapRouteDialog dialog = new DelphiMapRouteDialog(RuntimeEnvironment.getApplication());
        dialog.show("Route", "A", "Yes", "No");
        // With only the Application as context, nothing is shown and -1 can be taken at once.
        assertNull(shown());
        assertEquals(-1, dialog.takeDecision());
        DelphiMapRouteDialog.showMessage(RuntimeEnvironment.getApplication(), "T", "B", "OK");
        assertNull(shown());
    }

    @Test
    public void messageHasOneButton() {
        DelphiMapRouteDialog.showMessage(activity, "No route", "Try later", "OK");
        AlertDialog alert = shown();
        assertTrue(alert.isShowing());
        assertEquals("Try later", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button exists but is hidden, so only one button shows.
        assertEquals(android.view.View.GONE,
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
