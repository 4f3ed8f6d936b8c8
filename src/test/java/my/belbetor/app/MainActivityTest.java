/*
 * Drives MainActivity under Robolectric and checks it through the same channels a user or page
 * would: the QHub plugin calls, the lock overlay, the settings dialog and the notification
 * channels. Each test calls launch() first, after the @Before step has given the Bridge a WebView
 * package. Plugin calls are JSON messages posted to the "androidBridge" interface. Their replies
 * are found by polling the WebView's last evaluated JavaScript for the matching callbackId. Screen
 * checks find a TextView by its exact text, and clicks idle the main looper so that posted work
 * has run before the assertions.
 */
package my.belbetor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Kept so that tests can pause, stop, start and resume the same activity to simulate time in the
   * background.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;
  /**
   * Incremented before each post, so in each test the ids run "1", "2", and so on, because JUnit
   * builds a new instance for every test method.
   */
  private int callbackId;

  @Before
  public void webViewInstalled() {
    // Must run before setup(), because the Bridge is built while the activity is created.
    Launch.webViewInstalled();
  }

  private void launch() {
    // setup() takes the activity through create, start and resume, so the Bridge and its WebView
    // exist once it returns.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  /** Calls a QHub method as native-bridge.js does and returns what the bridge hands the page. */
  private String call(String method, String options) {
    return answer(post(method, options));
  }

  private String post(String method, String options) {
    // The id is returned so that a caller can wait later, either for the reply or, for
    // addListener, for events sent under the same id.
    String id = String.valueOf(++callbackId);
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"QHub\",\"methodName\":\"" + method
        + "\",\"options\":" + options + "}");
    return id;
  }

  private String answer(String id) {
    // Each pass idles the main looper and then inspects only the latest evaluated script. With 500
    // passes and a 10 ms sleep each, a call gets about five seconds before the test fails.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      // The quotes around the id keep id "1" from matching a reply to call "12".
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
      try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
    throw new AssertionError("no answer to call " + id);
  }

  /**
   * Searches depth first and returns the first TextView whose whole text equals the given text, or
   * null. Visibility is not checked.
   */
  private static TextView find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  /**
   * The overlay counts as present whenever its title view is in the tree, whether or not it is
   * shown.
   */
  private boolean locked() {
    return find(activity.getWindow().getDecorView(), "QHUB dikunci") != null;
  }

  private Dialog settings() {
    // Asserts that openSettings resolved before taking the most recent dialog, which is assumed to
    // be the one it opened.
    assertTrue(call("openSettings", "{}").contains("\"success\":true"));
    return ShadowDialog.getLatestDialog();
  }

  private static void click(Window window, String text) {
    // A text that is not on screen makes find return null, so the click throws.
    find(window.getDecorView(), text).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String lastUrl() {
    return shadowOf(web).getLastLoadedUrl();
  }

  /**
   * Changes what the shadow BiometricManager reports. It can be called before launch or partway
   * through a test.
   */
  private void deviceCanLock(boolean can) {
    ((ShadowBiometricManager) Shadow.extract(
      RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class)))
      .setCanAuthenticate(can);
  }

  // ===== One test a job =====

  @Test
  public void launchLoadsTheServerAndCreatesTheChannels() {
    launch();
    assertEquals("https://app.example/", lastUrl());
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertEquals("Mesej pelanggan", nm.getNotificationChannel("qhub_mesej").getName());
    assertEquals("Tempahan & staf", nm.getNotificationChannel("qhub_penting").getName());
  }

  @Test
  public void lockShowsAtLaunchUntilThePromptSucceeds() {
    launch();
    assertTrue(locked());
    // The overlay is the parent of its title, and its first child is expected to be an ImageView
    // that shows an image.
    ViewGroup overlay = (ViewGroup) find(activity.getWindow().getDecorView(), "QHUB dikunci").getParent();
    assertNotNull(((ImageView) overlay.getChildAt(0)).getDrawable());
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(locked());
  }

  @Test
  public void settingsDialogSavesThePushModeAndOpensItsLinks() {
    launch();
    Dialog dialog = settings();
    click(dialog.getWindow(), "Tempahan & staf sahaja");
    assertEquals("penting", QHubSettings.pushMode(activity));

    click(dialog.getWindow(), "Dasar privasi");
    // getNextStartedActivity hands out started intents in order and removes each one, so every
    // click is checked against its own intent.
    Intent tab = shadowOf(activity).getNextStartedActivity();
    assertEquals("https://app.example/privasi", tab.getDataString());
    assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));

    click(dialog.getWindow(), "Tetapan notifikasi telefon");
    Intent os = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, os.getAction());
    assertEquals("my.belbetor.app", os.getStringExtra(Settings.EXTRA_APP_PACKAGE));

    click(dialog.getWindow(), "Padam akaun");
    assertFalse(dialog.isShowing());
    assertEquals("https://app.example/padam-akaun", lastUrl());
  }

  @Test
  public void getInfoAnswersTheAppsSettings() {
    launch();
    String info = call("getInfo", "{}");
    // JSON output escapes slashes, so the Java literal matches the text https:\/\/app.example\/ in
    // the reply.
    for (String field : new String[] {"\"server\":\"qhub\"", "\"serverUrl\":\"https:\\/\\/app.example\\/\"",
        "\"pushMode\":\"semua\"", "\"lock\":true", "\"version\":\"1.0 (3)\"", "\"platform\":\"android\"",
        "\"pushReady\":false"}) {
      assertTrue(info, info.contains(field));
    }
  }

  @Test
  public void reloadLoadsThePathAndOpenSettingsOpensTheDialog() {
    launch();
    call("reload", "{\"path\":\"x\"}");
    assertEquals("https://app.example/x", lastUrl());
    assertTrue(settings().isShowing());
  }

  @Test
  public void setBadgeAndUnlockServerSwitchResolve() {
    launch();
    assertTrue(call("setBadge", "{\"count\":3}").contains("\"success\":true"));
    assertTrue(call("unlockServerSwitch", "{}").contains("\"success\":true"));
  }

  @Test
  public void turningTheLockSwitchSendsTheWholeInfoToListeners() {
    launch();
    // The reply to addListener is not awaited here, because the settingsChanged event reuses the
    // same callbackId and answer(id) after the click returns that event.
    String id = post("addListener", "{\"eventName\":\"settingsChanged\"}");
    click(settings().getWindow(), "Kunci dengan cap jari / kunci skrin");
    String event = answer(id);
    assertTrue(event, event.contains("\"lock\":false") && event.contains("\"server\":\"qhub\""));
  }

  @Test
  public void aPageOnAnotherHostIsRefused() {
    launch();
    web.loadUrl("https://other.example/");
    // A page on another host gets the refusal text back, and the loaded URL stays where the page
    // put it.
    assertTrue(call("reload", "{\"path\":\"x\"}").contains("Tidak dibenarkan"));
    assertEquals("https://other.example/", lastUrl());
  }

  // ===== The rules under the jobs =====

  @Test
  public void relocksOnlyAfterMoreThanAMinuteInTheBackground() {
    launch();
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    shadowOf(Looper.getMainLooper()).idle();
    controller.pause().stop();
    // Exactly 60 seconds away keeps the app unlocked, while 61 seconds relocks it, so the limit is
    // strictly more than a minute.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
    controller.start().resume();
    assertFalse(locked());
    controller.pause().stop();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
    controller.start().resume();
    assertTrue(locked());
  }

  @Test
  public void lockIsOffWhenTheDeviceCannotLock() {
    deviceCanLock(false);
    launch();
    assertFalse(locked());
    // With no device lock, no prompt is ever built, and getInfo reports the lock as off.
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    assertTrue(call("getInfo", "{}").contains("\"lock\":false"));
  }

  @Test
  public void promptErrorKeepsTheLockUntilUnlockedOrTheDeviceLosesItsLock() {
    launch();
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "batal");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(locked());
    // An error ends the prompt but leaves the overlay in place, and the "Buka kunci" button starts
    // a new prompt.
    assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    click(activity.getWindow(), "Buka kunci");
    assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(
      BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "batal");
    shadowOf(Looper.getMainLooper()).idle();
    // Once the device can no longer lock, pressing unlock removes the overlay without showing a
    // prompt.
    deviceCanLock(false);
    click(activity.getWindow(), "Buka kunci");
    assertFalse(locked());
  }

  @Test
  public void aMissingPathLoadsTheBaseAndALeadingSlashIsOptional() {
    launch();
    // Loading "x" first makes the base URL check meaningful, since otherwise the URL from launch
    // would already match.
    call("reload", "{\"path\":\"x\"}");
    call("reload", "{}");
    assertEquals("https://app.example/", lastUrl());
    call("reload", "{\"path\":\"/x\"}");
    assertEquals("https://app.example/x", lastUrl());
  }
}
