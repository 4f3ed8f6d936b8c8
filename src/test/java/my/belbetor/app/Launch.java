package my.belbetor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as Android does, under Robolectric, and prints what is on its screen.
 * Not a test: the README's start command runs it with -Dtest=Launch.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  /** Capacitor's Bridge asks for an installed WebView package, which Robolectric does not name. */
  static void webViewInstalled() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }

  @Test
  public void start() {
    webViewInstalled();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    print(activity.getWindow().getDecorView());
    System.out.println(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
  }

  private static void print(View view) {
    if (view instanceof TextView && view.isShown()) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
