/*
 * Runs one speech-recognition session at a time for the web page, and sends each event to the
 * page's __yamSR function tagged with the session id. start() handles the microphone permission,
 * which may go to a dialog or the settings page. begin() then prefers an in-app SpeechRecognizer
 * and falls back to the system recognition activity. The flag active marks a running session and
 * ensures exactly one "end" per session, waitingPerm marks a pending permission request, and
 * resumed with beginOnResume holds a start back until the activity is in the foreground. The host
 * activity drives this through onPermission, onActivityResult, onResume, onPause and destroy.
 */
package com.peltalin.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

/** Bridges Android speech recognition to the web page, with a RecognizerIntent fallback. */
class Speech implements RecognitionListener {
  final AppActivity activity;
  /**
   * Request codes for the microphone permission request and the fallback recognition activity.
   */
  static final int REQ_MIC = 8, REQ_INTENT = 9;
  SpeechRecognizer sr;
  String lang = "he-IL";
  /**
   * Tags every message to the page, and stop and abort ignore calls for any other id.
   */
  int id;
  boolean active, interim, waitingPerm, resumed = true, beginOnResume;

  Speech(AppActivity a) { activity = a; }

  /** Start a recognition session and relay results to the page as __yamSR(id, kind, value). */
  void start(int id, String lang, boolean interim) {
    // Any earlier running or pending session is cancelled without sending its "end".
    if (active || waitingPerm) cancelQuietly();
    this.id = id; this.lang = (lang == null || lang.isEmpty()) ? "he-IL" : lang;
    this.interim = interim;
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) begin();
    else if (CheckJob.prefs(activity).getBoolean("micAsked", false) && !activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
      // Asked before and denied for good: no dialog would appear, so send the user to the app settings.
      Toast.makeText(activity, "כדי להקליט, מאשרים \"מיקרופון\" בהרשאות של האפליקציה", Toast.LENGTH_LONG).show();
      // The page gets "not-allowed" whether or not the settings page opens, so its session always
      // ends.
      try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); }
      catch (ActivityNotFoundException | SecurityException e) { fail("not-allowed"); return; }
      fail("not-allowed");
    }
    else {
      // Remembered so a later permanent denial can be told apart from a first request.
      CheckJob.prefs(activity).edit().putBoolean("micAsked", true).apply();
      // Set before the request, so onPermission acts only on a request made here.
      waitingPerm = true;
      activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ_MIC);
    }
  }

  /**
   * Has an effect only on the SpeechRecognizer path, and results then arrive through onResults.
   * During the intent fallback sr is null.
   */
  void stop(int id) { if (id == this.id && active && sr != null) { try { sr.stopListening(); } catch (RuntimeException e) { fail("aborted"); } } }
  void abort(int id) { if (id == this.id) cancelQuietly(); }

  /** Result of the microphone permission request. */
  void onPermission(boolean granted) {
    if (!waitingPerm) return;
    waitingPerm = false;
    if (!granted) { fail("not-allowed"); return; }
    // begin refuses to run while the activity is paused, so the start is put off until onResume.
    if (resumed) begin();
    else beginOnResume = true;
  }

  /** Starts a session that was deferred while the activity was paused. */
  void onResume() {
    resumed = true;
    if (beginOnResume) { beginOnResume = false; begin(); }
  }

  void onPause() {
    resumed = false;
    // App switches must not leave the recognizer holding the microphone.
    if (active && sr != null) { try { sr.cancel(); } catch (RuntimeException e) {} finish(); }
  }

  void destroy() { cancelQuietly(); if (sr != null) { try { sr.destroy(); } catch (RuntimeException e) {} sr = null; } }

  /** Result of the RecognizerIntent fallback. */
  void onActivityResult(int rc, Intent data) {
    if (!active) return;                                  // cancelled while the sheet was up
    ArrayList<String> r = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    // Only the first result is used, since the intent asks for one.
    if (rc == Activity.RESULT_OK && r != null && !r.isEmpty() && r.get(0) != null) js("final", r.get(0));
    else js("error", "no-speech");
    finish();
  }

  /** Free-form recognition intent for the current language. */
  Intent intent() {
    Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
    i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    i.putExtra("calling_package", activity.getPackageName());
    return i;
  }

  void begin() {
    // Reports "aborted" when the activity is not in the foreground.
    if (!resumed) { fail("aborted"); return; }
    active = true;
    // The old recognizer is destroyed, so only one listener is ever bound to this object.
    if (sr != null) { try { sr.destroy(); } catch (RuntimeException e) {} sr = null; }
    try {
      if (SpeechRecognizer.isRecognitionAvailable(activity)) {
        sr = SpeechRecognizer.createSpeechRecognizer(activity);
        sr.setRecognitionListener(this);
        Intent i = intent();
        // Partial results are requested only on this path, and the fallback activity returns a
        // single final result.
        i.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, interim);
        sr.startListening(i);
        js("start", "");
        return;
      }
    } catch (RuntimeException e) {
      // An unusable recognizer service falls back to the intent below.
      if (sr != null) { try { sr.destroy(); } catch (RuntimeException e2) {} sr = null; }
    }
    // active stays true until onActivityResult arrives. The prompt is Hebrew when lang starts with
    // "he".
    try { Intent i = intent(); i.putExtra(RecognizerIntent.EXTRA_PROMPT, lang.startsWith("he") ? "מדברים עכשיו..." : "Speak now..."); activity.startActivityForResult(i, REQ_INTENT); js("start", ""); }
    catch (ActivityNotFoundException | SecurityException e) {
      Toast.makeText(activity, "בטלפון הזה אין זיהוי דיבור (צריך את אפליקציית Google)", Toast.LENGTH_LONG).show();
      fail("service-not-allowed");
    }
  }

  /**
   * Ends the session without sending "end", and the active checks then drop any late recognizer
   * callbacks.
   */
  void cancelQuietly() { waitingPerm = false; beginOnResume = false; if (active && sr != null) { try { sr.cancel(); } catch (RuntimeException e) {} } active = false; }

  /** Reports an error and ends the session; setting active first makes sure "end" is sent. */
  void fail(String error) { active = true; js("error", error); finish(); }

  void finish() {
    // Guarantees one "end" per session even when fail, onPause and a callback all reach here.
    if (!active) return;                                  // one session, one end
    active = false;
    js("end", "");
  }

  void js(String kind, String value) {
    // Quoting makes kind and value valid JavaScript string literals, while the int id is inserted
    // as is. The leading test makes the call do nothing if the page has not defined __yamSR.
    // Example: id 3 with kind "final" gives window.__yamSR&&__yamSR(3,"final","…").
    String s = "window.__yamSR&&__yamSR(" + id + "," + JSONObject.quote(kind) + "," + JSONObject.quote(value == null ? "" : value) + ")";
    // A WebView failure is swallowed, so session state still advances.
    try { activity.web.evaluateJavascript(s, null); } catch (RuntimeException e) {}
  }

  static String first(Bundle b) {   // first result, or "" when there is none
    ArrayList<String> r = b == null ? null : b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    return r == null || r.isEmpty() || r.get(0) == null ? "" : r.get(0);
  }

  // ---- RecognitionListener ----
  @Override public void onReadyForSpeech(Bundle p) {} @Override public void onBeginningOfSpeech() {}
  @Override public void onRmsChanged(float r) {} @Override public void onBufferReceived(byte[] b) {}
  @Override public void onEndOfSpeech() {} @Override public void onEvent(int t, Bundle p) {}

  /**
   * Only non-empty partial results are sent, and only when the page asked for interim results.
   */
  @Override public void onPartialResults(Bundle p) { if (active && interim) { String s = first(p); if (!s.isEmpty()) js("partial", s); } }

  @Override public void onResults(Bundle r) {
    if (!active) return;                                  // cancelled
    String s = first(r);
    // An empty final result is reported as "no-speech", and "end" follows in both cases.
    if (s.isEmpty()) js("error", "no-speech"); else js("final", s);
    finish();
  }

  @Override public void onError(int e) {
    if (!active) return;                                  // late callback after a cancel
    js("error", webError(e)); finish();
  }

  static String webError(int android) {
    // Maps Android recognizer errors to Web Speech API error names.
    switch (android) {
      case SpeechRecognizer.ERROR_AUDIO: return "audio-capture";
      case SpeechRecognizer.ERROR_NO_MATCH: case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "no-speech";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "not-allowed";
      case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: return "language-not-supported";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: case SpeechRecognizer.ERROR_CLIENT: return "aborted";
      // Network, server and any unlisted error codes are all reported as "network".
      default: return "network";
    }
  }
}
