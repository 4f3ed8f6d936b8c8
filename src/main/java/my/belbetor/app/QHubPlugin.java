package my.belbetor.app;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Jambatan antara halaman web dan perkara natif:
 *   halaman web → window.Capacitor.Plugins.QHub → plugin ini.
 *
 * SEMUA kaedah (termasuk getInfo) disahkan asal URL web semasa.
 */
@CapacitorPlugin(name = "QHub")
public class QHubPlugin extends Plugin {

    // Hos yang dipercayai datang dari QHubSettings.HOSTS — halaman pada hos
    // lain tidak boleh panggil kaedah plugin ini.
    static final Set<String> TRUSTED = QHubSettings.HOSTS;

    // ===== Dikongsi dengan MainActivity =====

    JSObject info() {
        JSObject o = new JSObject();
        o.put("server", QHubSettings.serverId());
        o.put("serverUrl", QHubSettings.serverUrl());
        o.put("pushMode", QHubSettings.pushMode(getContext()));
        o.put("lock", QHubSettings.lockEnabled(getContext()));
        o.put("apnsEnv", "production");
        o.put("simulator", false);
        o.put("version", QHubSettings.version());
        o.put("platform", "android");
        // Push boleh dipakai jika sumber google_app_id wujud
        o.put("pushReady", getContext().getResources().getIdentifier(
            "google_app_id", "string", getContext().getPackageName()) != 0);
        return o;
    }

    /**
     * Sends the whole current info() to web listeners, not just the field that changed.
     */
    void settingsChanged() { notifyListeners("settingsChanged", info()); }

    // ===== Keselamatan =====

    /** URL WebView SEMASA mesti pada hos dipercayai. URL dibaca pada UI
        thread, menunggu paling lama 2 saat. */
    private boolean trusted(PluginCall call) {
        // A one-element array lets the UI-thread lambda hand the URL back.
        final String[] url = {null};
        final CountDownLatch latch = new CountDownLatch(1);
        getActivity().runOnUiThread(() -> {
            url[0] = getBridge().getWebView().getUrl();
            latch.countDown();
        });
        // url[0] may still be null after the 2 second wait, and that case is rejected below.
        try { latch.await(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        // A null URL, a timeout, or a URL without a host all end in rejection.
        String host = url[0] == null ? null : Uri.parse(url[0]).getHost();
        // Hosts must match an entry exactly, so a subdomain that is not listed is refused.
        if (host == null || !TRUSTED.contains(host)) {
            call.reject("Tidak dibenarkan");
            return false;
        }
        return true;
    }

    /**
     * Assumes the host activity is MainActivity; otherwise this cast throws.
     */
    private MainActivity act() { return (MainActivity) getActivity(); }

    // ===========================================================
    // Kaedah pemalam
    // ===========================================================

    @PluginMethod
    public void getInfo(PluginCall call) {
        if (!trusted(call)) return;
        call.resolve(info());
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        if (!trusted(call)) return;
        // Dialogs must be built on the UI thread, and the call resolves at once without waiting
        // for the dialog.
        getActivity().runOnUiThread(() -> act().openSettings());
        call.resolve();
    }

    @PluginMethod
    public void reload(PluginCall call) {
        if (!trusted(call)) return;
        // A missing path defaults to empty, which loads the server root.
        String path = call.getString("path", "");
        getActivity().runOnUiThread(() -> act().loadServer(path));
        call.resolve();
    }

    @PluginMethod
    public void setBadge(PluginCall call) {
        if (!trusted(call)) return;
        // Tiada lencana ikon di Android; resolve kosong sahaja.
        call.resolve();
    }

    @PluginMethod
    public void unlockServerSwitch(PluginCall call) {
        if (!trusted(call)) return;
        // Tiada apa-apa untuk dibuka di Android; resolve kosong sahaja.
        call.resolve();
    }
}
