/*
 * The file chooser with camera capture through the FileProvider, and the web camera permission.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class FileChooserTest extends AppTestBase {
    /**
     * Each value the file chooser's callback delivered, in order; a cancelled choice is recorded
     * as null.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    /**
     * Parameters of a plain single-file image input without the capture attribute; its own intent
     * is a GET_CONTENT for images.
     */
    private static WebChromeClient.FileChooserParams imageInput() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /** The chooser the app started for a result, skipping permission dialogs. */
    private static ShadowActivity.IntentForResult chooser(MainActivity activity) {
        // Each call takes entries off the activity's queue of activities started for a result, so
        // anything skipped before the chooser is consumed and a later call only sees what came
        // after; null means the queue ran out.
        for (ShadowActivity.IntentForResult started;
             (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) return started;
        }
        return null;
    }

    private void openChooser(MainActivity activity) {
        // answers::add is the ValueCallback, so whatever the app hands back to the page lands in
        // answers.
        web(activity).getWebChromeClient().onShowFileChooser(webView(activity), answers::add, imageInput());
    }

    @Test
    public void cameraEntryUsesFileProviderAndPickedOrCancelledAnswersReachThePage() {
        // The camera permission is granted before launch, so opening the chooser needs no
        // permission answer and the chooser gets a camera entry.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = launch();
        openChooser(activity);
        ShadowActivity.IntentForResult started = chooser(activity);
        // The camera entry is the chooser's first initial intent; its EXTRA_OUTPUT is a content
        // URI of the app's FileProvider, and the file it names sits in the cache's camera
        // directory, which already exists before anything is captured.
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.ralrolia.app.fileprovider", output.getAuthority());
        File capture = new File(new File(context.getCacheDir(), "camera"), output.getLastPathSegment());
        assertTrue(capture.getParentFile().isDirectory());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A picked item comes back as the result's data and reaches the page as a one-element
        // array.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, answers.get(0)[0]);

        openChooser(activity);
        started = chooser(activity);
        // A cancelled result gives the page null and removes the prepared capture file, leaving
        // the camera directory empty.
        activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
        assertEquals(0, new File(context.getCacheDir(), "camera").list().length);
    }

    @Test
    public void refusedCameraStillOpensPickerWithoutCamera() {
        MainActivity activity = launch();
        // Refuses the permission requests made at launch, so the camera permission is still
        // missing when the chooser opens.
        answerPermissions(activity, false);
        openChooser(activity);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(activity, false);
        // Refusing CAMERA again still opens a chooser, only without initial intents, so the page
        // can pick a file without the camera entry.
        assertFalse(chooser(activity).intent.hasExtra(Intent.EXTRA_INITIAL_INTENTS));
    }

    /** A page's media request that records how it was answered. */
    private static final class Request extends PermissionRequest {
        /**
         * The origin and resources the page asks for; answer stays "none" until grant or deny is
         * called.
         */
        final String origin;
        final String[] resources;
        String answer = "none";

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted"; }
        @Override public void deny() { answer = "denied"; }
    }

    @Test
    public void webCameraIsGrantedToPortalAfterPermissionAndDeniedOtherwise() {
        MainActivity activity = launch();
        // The launch-time requests are refused, so the app holds no camera permission when the
        // page asks for the camera.
        answerPermissions(activity, false);
        WebChromeClient chrome = web(activity).getWebChromeClient();
        Request portalVideo = new Request(AppState.ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request otherVideo = new Request("https://example.org", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        Request portalAudio = new Request(AppState.ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(portalVideo);
        chrome.onPermissionRequest(otherVideo);
        chrome.onPermissionRequest(portalAudio);
        idle();
        // The portal's video request is still unanswered after idle(): it waits for the runtime
        // camera permission rather than being denied.
        assertEquals("none", portalVideo.answer);
        answerPermissions(activity, true);
        // Only after the camera permission is granted are the answers checked: the portal's video
        // request is granted, while video for another origin and audio for the portal are both
        // denied.
        assertEquals("granted", portalVideo.answer);
        assertEquals("denied", otherVideo.answer);
        assertEquals("denied", portalAudio.answer);
    }
}
