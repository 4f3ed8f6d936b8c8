// Stand-in for the WebView provider's ServiceWorkerController, which Robolectric does not have:
// a Robolectric shadow whose controller keeps the service worker client that Capacitor's Bridge
// hands it. Registered in src/test/resources/robolectric.properties.
package webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final Controller INSTANCE = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  static class Controller extends ServiceWorkerController {
    ServiceWorkerClient client;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      return null;
    }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
