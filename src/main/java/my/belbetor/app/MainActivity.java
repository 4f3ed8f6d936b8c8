/*
 * Hosts the Capacitor web app and adds a native lock overlay, notification channels and a native
 * settings dialog. QHubPlugin is registered before the bridge starts, and the channels are created
 * after it. onStart and onStop share stoppedAt and unlocking to decide when the overlay must
 * return and the biometric prompt be raised. showLock, authenticate and hideLock share lockView,
 * which is set while the overlay is attached. QHubPlugin calls loadServer and openSettings on the
 * UI thread, and settings changes flow back to the page through the plugin's settingsChanged
 * event.
 */
package my.belbetor.app;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.PluginHandle;

public class MainActivity extends BridgeActivity {

  // Selepas berapa lama LATAR BELAKANG baru kunci semula
  private static final long RELOCK_MS = 60_000;

  /**
   * Elapsed-realtime time of the last recorded onStop; 0 means no stop yet in this process, which
   * forces a lock on the first start.
   */
  private long stoppedAt = 0;
  /**
   * True while a biometric prompt is open, so a stop and start around the prompt neither records a
   * stop time nor re-locks.
   */
  private boolean unlocking = false;
  /**
   * The overlay attached over the content view, or null when unlocked.
   */
  private View lockView;

  // ===== Kitaran hayat =====

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Daftar plugin SEBELUM super.onCreate()
    registerPlugin(QHubPlugin.class);
    super.onCreate(savedInstanceState);
    // Runs on every create; re-creating an existing channel id only updates its name and
    // description, and the user-set importance is kept.
    createChannels();
    // Tutup thumbnail Recents — jangan dedahkan mesej client
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) setRecentsScreenshotEnabled(false);
  }

  // Saluran notifikasi (Android 8+)
  private void createChannels() {
    // Notification channels do not exist below API 26, so nothing is created there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // Once a channel exists on a device, changing IMPORTANCE_HIGH here does not change its
    // importance there.
    NotificationChannel mesej = new NotificationChannel(
      "qhub_mesej", "Mesej pelanggan", NotificationManager.IMPORTANCE_HIGH);
    mesej.setDescription("Mesej dan komen baharu daripada pelanggan");
    NotificationChannel penting = new NotificationChannel(
      "qhub_penting", "Tempahan & staf", NotificationManager.IMPORTANCE_HIGH);
    penting.setDescription("Tempahan baharu, pembatalan, pelanggan perlukan staf, tuntutan bayaran");
    nm.createNotificationChannel(mesej);
    nm.createNotificationChannel(penting);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A start caused by the prompt closing is ignored, so it neither stacks a lock nor opens a
    // second prompt.
    if (unlocking) return;
    // Locks on the first start or after more than 60 s away; for example, stopped at 100000 ms and
    // started at 170000 ms gives 70000 > 60000, so it locks, while a start at 150000 ms gives
    // 50000 and does not.
    boolean mustLock = QHubSettings.lockEnabled(this)
       && (stoppedAt == 0 || SystemClock.elapsedRealtime() - stoppedAt > RELOCK_MS);
    // If the overlay is still up from a cancelled or failed attempt, the prompt is raised again
    // even when mustLock is false.
    if (mustLock) showLock();
    // Skrin kunci masih dipapar — minta pengesahan
    if (lockView != null) authenticate();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Skipped while unlocking, so the prompt's own stop does not restart the 60 s window.
    if (!unlocking) stoppedAt = SystemClock.elapsedRealtime();
  }

  private int dp(int v) {
    // Converts dp to pixels, e.g. 96 dp at density 2.75 gives 264 px.
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  // ===== Skrin kunci natif =====
  // Lapisan natif di atas WebView; tidak bergantung pada aset web.

  private void showLock() {
    // Keeps a second overlay from stacking on the first.
    if (lockView != null) return;

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setGravity(Gravity.CENTER);
    layout.setBackground(new GradientDrawable(
      GradientDrawable.Orientation.TL_BR,
      new int[]{Color.rgb(41, 140, 110), Color.rgb(8, 56, 46)}));
    layout.setClickable(true); // serap sentuhan supaya tak tembus ke WebView

    ImageView icon = new ImageView(this);
    icon.setImageResource(R.mipmap.ic_launcher);
    layout.addView(icon, new LinearLayout.LayoutParams(dp(96), dp(96)));

    TextView title = new TextView(this);
    title.setText(QHubSettings.NAME + " dikunci");
    title.setTextColor(Color.WHITE);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    title.setPadding(0, dp(16), 0, dp(4));
    layout.addView(title);

    TextView sub = new TextView(this);
    sub.setText(QHubSettings.PENGURUS
      ? "Data client dilindungi."
      : "Mesej pelanggan anda dilindungi.");
    sub.setTextColor(Color.argb(210, 255, 255, 255));
    layout.addView(sub);

    Button btn = new Button(this);
    btn.setText("Buka kunci");
    btn.setAllCaps(false);
    btn.setOnClickListener(v -> authenticate());
    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bp.topMargin = dp(40);
    layout.addView(btn, bp);

    ((FrameLayout) findViewById(android.R.id.content)).addView(
      layout, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Set only after the view is attached, so hideLock always finds a parent to remove it from.
    lockView = layout;
  }

  private void authenticate() {
    // Repeated taps on the button open at most one prompt, and nothing happens once unlocked.
    if (lockView == null || unlocking) return;
    // Peranti tiada lagi cap jari / kunci skrin: buang lapisan kunci
    if (!QHubSettings.canLock(this)) { hideLock(); return; }
    // Set before the prompt is shown so the lifecycle calls it triggers are ignored.
    unlocking = true;
    BiometricPrompt bp = new BiometricPrompt(this,
      ContextCompat.getMainExecutor(this),
      new BiometricPrompt.AuthenticationCallback() {
        @Override public void onAuthenticationSucceeded(
          BiometricPrompt.AuthenticationResult result) {
          unlocking = false;
          // Removing the overlay is the unlock; stoppedAt keeps its old value until the next stop.
          hideLock();
        }
        @Override public void onAuthenticationError(int code, CharSequence msg) {
          unlocking = false; // kekal dikunci; ketik semula untuk cuba lagi
        }
      });
    // AUTH includes device credential, so no negative button text is set; the builder only demands
    // one when device credential is not allowed.
    bp.authenticate(new BiometricPrompt.PromptInfo.Builder()
      .setTitle("Buka " + QHubSettings.NAME)
      .setSubtitle(QHubSettings.PENGURUS
        ? "Data client dilindungi"
        : "Untuk lihat mesej pelanggan anda")
      .setAllowedAuthenticators(QHubSettings.AUTH)
      .build());
  }

  private void hideLock() {
    if (lockView == null) return;
    ((ViewGroup) lockView.getParent()).removeView(lockView);
    lockView = null;
  }

  // ===== Jambatan plugin =====

  /** Muat URL pelayan dalam WebView app itu sendiri (bukan tab luar). */
  void loadServer(String path) {
    // A trailing slash on the base is stripped and exactly one slash joins the path, so
    // "padam-akaun" and "/padam-akaun" both give base + "/padam-akaun"; a null or empty path loads
    // the base unchanged.
    String base = QHubSettings.serverUrl();
    String url;
    if (path == null || path.isEmpty()) {
      url = base;
    } else {
      url = base.replaceAll("/$", "") + (path.startsWith("/") ? path : "/" + path);
    }
    // WebView calls must happen on the UI thread, which is why the plugin posts this through
    // runOnUiThread.
    getBridge().getWebView().loadUrl(url);
  }

  /** Buka dalam Chrome Custom Tab.
      Untuk URL kita sendiri sahaja (privasi, terma, sokongan). */
  private void openTab(String url) {
    new CustomTabsIntent.Builder()
      .setToolbarColor(Color.rgb(31, 138, 104))
      .build()
      .launchUrl(this, Uri.parse(url));
  }

  /** Instans QHubPlugin yang berdaftar, atau null jika tiada. */
  private QHubPlugin plugin() {
    PluginHandle h = getBridge().getPlugin("QHub");
    // Null when no plugin is registered under "QHub"; callers then skip the change event.
    return h == null ? null : (QHubPlugin) h.getInstance();
  }

  // ===== Tetapan app (natif) =====

  void openSettings() {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    int p = dp(22);
    box.setPadding(p, dp(8), p, dp(8));

    // Dialog diisytiharkan dahulu, diisi kemudian, supaya pautan boleh menutupnya.
    AlertDialog[] dialog = new AlertDialog[1];

    // 1) Kunci skrin — dimatikan jika peranti tiada kunci skrin, supaya
    //    pengguna tidak terkunci dari data sendiri.
    Switch sw = new Switch(this);
    sw.setText("Kunci dengan cap jari / kunci skrin");
    sw.setChecked(QHubSettings.lockEnabled(this));
    // Disabled when the device cannot authenticate, but the saved value is still shown.
    sw.setEnabled(QHubSettings.canLock(this));
    // Each toggle writes the preference and pushes the new info to the page.
    sw.setOnCheckedChangeListener((b, on) -> {
      QHubSettings.setLock(this, on);
      QHubPlugin pl = plugin();
      if (pl != null) pl.settingsChanged();
    });
    box.addView(sw);
    box.addView(note("Diminta setiap kali app dibuka dan selepas 1 minit di latar belakang."));

    // 2) Notifikasi — mod push app; suis OS di bawah
    box.addView(head("Notifikasi"));
    // The manager flavor offers no push-mode choice, only the system settings link.
    if (!QHubSettings.PENGURUS) {
      RadioGroup rg = new RadioGroup(this);
      RadioButton rbSemua = radio("Semua mesej baharu");
      RadioButton rbPenting = radio("Tempahan & staf sahaja");
      rg.addView(rbSemua); rg.addView(rbPenting);
      ("penting".equals(QHubSettings.pushMode(this)) ? rbPenting : rbSemua).setChecked(true);
      // Attached after the initial check, so opening the dialog does not write the preference; any
      // button other than rbPenting stores "semua".
      rg.setOnCheckedChangeListener((g, id) -> {
        QHubSettings.setPushMode(this, id == rbPenting.getId() ? "penting" : "semua");
        QHubPlugin pl = plugin();
        if (pl != null) pl.settingsChanged();
      });
      box.addView(rg);
    }
    // Opens the system notification page for this package.
    box.addView(link("Tetapan notifikasi telefon", () ->
      startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()))));

    // 3) Maklumat & undang-undang
    box.addView(head("Tentang"));
    box.addView(note(QHubSettings.NAME + " versi " + QHubSettings.version()));
    box.addView(link("Dasar privasi", () -> openTab("https://app.example/privasi")));
    box.addView(link("Terma penggunaan", () -> openTab("https://app.example/terma")));
    box.addView(link("Bantuan & sokongan", () -> openTab("https://app.example/sokongan")));
    if (!QHubSettings.PENGURUS) {
      // App client: padam akaun dibuat pada halaman pelayan
      TextView del = link("Padam akaun", () -> {
        // dialog[0] is assigned before show(), so it is set by the time this link can be tapped.
        dialog[0].dismiss();
        // Loads the server's deletion page in the app's own WebView, behind the dismissed dialog.
        loadServer("/padam-akaun");
      });
      del.setTextColor(Color.rgb(179, 38, 30));
      box.addView(del);
    }

    ScrollView sv = new ScrollView(this);
    sv.addView(box);
    // "Siap" has a null listener, so tapping it only dismisses the dialog.
    dialog[0] = new AlertDialog.Builder(this)
      .setTitle("Tetapan app")
      .setView(sv)
      .setPositiveButton("Siap", null)
      .create();
    dialog[0].show();
  }

  private TextView head(String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    t.setAllCaps(true);
    t.setPadding(0, dp(18), 0, dp(4));
    t.setTextColor(Color.GRAY);
    return t;
  }

  private TextView note(String text) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
    t.setTextColor(Color.GRAY);
    t.setPadding(0, dp(2), 0, dp(6));
    return t;
  }

  private RadioButton radio(String text) {
    RadioButton rb = new RadioButton(this);
    rb.setText(text);
    // RadioGroup tracks its checked button by id, so each button needs a unique generated id for
    // single selection and for the listener's comparison.
    rb.setId(View.generateViewId());
    return rb;
  }

  private TextView link(String text, Runnable action) {
    TextView t = new TextView(this);
    t.setText(text);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    t.setTextColor(Color.rgb(31, 138, 104));
    t.setPadding(0, dp(10), 0, dp(10));
    t.setOnClickListener(v -> action.run());
    return t;
  }
}
