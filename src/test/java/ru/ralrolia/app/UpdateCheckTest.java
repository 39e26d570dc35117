/*
 * The update check on resume, against a portal stand-in that offers a newer release.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class UpdateCheckTest extends AppTestBase {
    @Override
    protected long portalReleaseCode() {
        // The portal offers a release with version code 2 instead of none, and the tests expect
        // the update dialog for it.
        return 2L;
    }

    /** Hours pass (the stored check and snooze times move back), then the app is resumed. */
    private AlertDialog resumeAfterHours(ActivityController<MainActivity> controller, int hours) throws Exception {
        SharedPreferences runtime = AppState.runtime(context);
        SharedPreferences.Editor past = runtime.edit();
        for (String key : new String[]{"update_checked_at", "update_snoozed_at"}) {
            // Both times move back by hours times 3_600_000 ms, for example 43_200_000 ms for 12
            // hours. A key that is not yet stored starts from 0 and goes negative.
            past.putLong(key, runtime.getLong(key, 0L) - hours * 3_600_000L);
        }
        past.apply();
        // The dialogs are cleared first, so a null result means this resume showed no dialog.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        // The check runs on resume and its answer arrives from worker threads, so the workers are
        // joined before the dialog is read.
        joinWorkers();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void newerReleaseOffersDownloadAndLaterSnoozesForADay() throws Exception {
        online();
        ActivityController<MainActivity> controller = launch(
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        joinWorkers();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppState.ORIGIN + "/static/zip-sklad-1.1.apk",
                nextStarted(controller.get(), Intent.ACTION_VIEW).getDataString());

        // One hour after the first offer, resuming shows nothing.
        assertNull(resumeAfterHours(controller, 1));
        // After 12 hours the dialog returns, and the negative button snoozes it.
        click(resumeAfterHours(controller, 12), DialogInterface.BUTTON_NEGATIVE);
        // 13 hours after the snooze is still inside the day, so nothing is shown. The next 12
        // hours bring the total to 25 and the dialog comes back.
        assertNull(resumeAfterHours(controller, 13));
        assertEquals("Доступно обновление",
                shadowOf(resumeAfterHours(controller, 12)).getTitle().toString());
    }
}
