package my.belbetor.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.biometric.BiometricManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Satu sumber tetapan untuk flavor.
 */
final class QHubSettings {

    /**
     * Always false here, since the flavor string is "qhub".
     */
    final static boolean PENGURUS = "pengurus".equals(BuildConfig.FLAVOR);

    final static String NAME = PENGURUS ? "QHUB Pengurus" : "QHUB";

    // Biometrik lemah atau PIN/corak/kata laluan peranti
    static final int AUTH = BiometricManager.Authenticators.BIOMETRIC_WEAK
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * The comma list is split into exact host names, here two entries.
     */
    final static Set<String> HOSTS = new HashSet<>(
        Arrays.asList(BuildConfig.HOSTS.split(",")));

    private static SharedPreferences prefs(Context c) {
        // All settings live in one private preferences file named qhub.
        return c.getSharedPreferences("qhub", Context.MODE_PRIVATE);
    }

    static String serverId()  { return "qhub"; }
    static String serverUrl() { return BuildConfig.SERVER_URL; }

    // ---- Kunci skrin ----
    // Boleh dikunci hanya jika peranti ADA cap jari / kunci skrin — kalau tiada,
    // boleh terkunci diri dari data sendiri selamanya.

    static boolean canLock(Context c) {
        return BiometricManager.from(c).canAuthenticate(AUTH)
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    static boolean lockEnabled(Context c) {
        // With no saved choice the lock follows the device: it is on only when canLock is true.
        return prefs(c).getBoolean("lock", canLock(c));
    }

    static void setLock(Context c, boolean on) {
        prefs(c).edit().putBoolean("lock", on).apply();
    }

    // ---- Pilihan notifikasi app ----

    static String pushMode(Context c) {
        // When unset this defaults to "semua", all messages.
        return prefs(c).getString("pushMode", "semua");
    }

    static void setPushMode(Context c, String mode) {
        prefs(c).edit().putString("pushMode", mode).apply();
    }

    // ---- Versi dari BuildConfig ----
    static String version() { return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")"; }
}
