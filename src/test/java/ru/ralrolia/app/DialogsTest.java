/*
 * The page's alert, confirm and prompt shown as native dialogs, each settling its JsResult.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogsTest extends AppTestBase {
    /**
     * Each JsResult's callback appends here in the order the results settle; the final check
     * expects no entry from the confirm that was answered with the negative button.
     */
    private final List<String> settled = new ArrayList<>();

    /**
     * Clicks one button of the most recent dialog and drains the main looper so the click's
     * handler has settled its JsResult before the test goes on; the dialog is returned for further
     * checks.
     */
    private AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void alertConfirmAndPromptSettleTheirResults() {
        MainActivity activity = launch();
        WebChromeClient chrome = web(activity).getWebChromeClient();
        JsResult alert = new JsResult(result -> settled.add("alert:" + result.getResult()));
        chrome.onJsAlert(webView(activity), AppState.HOME_URL, "Сохранено", alert);
        // The dialog's message is the text the page passed to alert, read before any button is
        // pressed.
        assertEquals("Сохранено", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);

        JsResult confirm = new JsResult(result -> settled.add("confirm:" + result.getResult()));
        chrome.onJsConfirm(webView(activity), AppState.HOME_URL, "Удалить?", confirm);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // The negative button of a confirm dialog cancels its JsResult instead of confirming it.
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(
                result -> settled.add("prompt:" + ((JsPromptResult) result).getStringResult()));
        chrome.onJsPrompt(webView(activity), AppState.HOME_URL, "Количество", "1", prompt);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("12");
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(List.of("alert:true", "prompt:12"), settled);
    }
}
