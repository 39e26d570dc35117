/*
 * AndroidSpeech: text-to-speech in ru-RU once the engine is ready, and voice search.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

public class SpeechTest extends AppTestBase {
    private static MainActivity.AndroidSpeechBridge speech(MainActivity activity) {
        // The bridge is whatever object was registered on the WebView under the name
        // AndroidSpeech, which is the name pages call it by.
        return (MainActivity.AndroidSpeechBridge) web(activity).getJavascriptInterface("AndroidSpeech");
    }

    @Test
    public void speechWaitsForEngineAndStopClearsIt() {
        // ru-RU is marked as available in the engine before launch. The test below expects speech
        // in that locale.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        MainActivity activity = launch();
        completeLoad(activity);
        speech(activity).speak("Позиция найдена");
        idle();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Text spoken before onInit is held back. The SUCCESS callback on the next line then
        // speaks the held text in ru-RU.
        assertNull(engine.getLastSpokenText());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Позиция найдена", engine.getLastSpokenText());
        assertEquals(new Locale("ru", "RU"), engine.getCurrentLanguage());

        // The stop goes through idle() before the engine reports it.
        speech(activity).stop();
        idle();
        assertTrue(engine.isStopped());
    }

    @Test
    public void stopBeforeEngineIsReadyDropsPendingText() {
        ShadowTextToSpeech.addLanguageAvailability(new Locale("ru", "RU"));
        MainActivity activity = launch();
        speech(activity).speak("Лишнее");
        // A stop that comes before the engine is ready drops the held text, so the later SUCCESS
        // speaks nothing.
        speech(activity).stop();
        idle();
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(engine.getLastSpokenText());
    }

    @Test
    public void voiceSearchResultOrCancelReachesThePage() {
        MainActivity activity = launch();
        completeLoad(activity);
        assertTrue(speech(activity).recognizeSearch());
        idle();
        ShadowActivity.IntentForResult started;
        // Any other activities started for a result are skipped until the speech-recognizer intent
        // is reached.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (!RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(started.intent.getAction()));
        assertEquals("ru-RU", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> heard = new ArrayList<>(List.of("болт м8"));
        // A recognised phrase reaches the page's onAndroidSearchRecognized as a JSON-quoted
        // string. A cancel with null data calls the same function with an empty string.
        activity.onActivityResult(started.requestCode, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("onAndroidSearchRecognized(\"болт м8\")"));
        activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("onAndroidSearchRecognized(\"\")"));
    }
}
