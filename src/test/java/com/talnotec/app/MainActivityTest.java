/*
 * Robolectric tests drive MainActivity and its VorPrint plugin end to end. Each test posts a
 * plugin call through the bridge's JavaScript interface, fires onPageFinished on the WebView the
 * plugin queued in printViews, and then reads what the shadowed PrintManager recorded. The print
 * shadow keeps its last job name and attributes in static fields that every test shares.
 */
package com.talnotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.*;
import android.webkit.*;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.NoServiceWorkers.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {
  // Returns a controller whose settings getter yields null and whose client setter does nothing.
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  @Implements(PrintManager.class)
  public static class RecordingPrintManager {
    /**
     * Static and shared across tests: post clears name before each call, but attributes is never
     * reset, so it only reflects a print that finish has just triggered.
     */
    static String name;
    static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attrs) {
      name = printJobName;
      attributes = attrs;
      return null;
    }
  }

  private Bridge bridge;

  @Before
  public void start() {
    // Must run before setupActivity so the activity starts with this WebView package and version.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130";
    ShadowWebView.setCurrentWebViewPackage(webView);
    bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
  }

  @Test
  public void startBuildsTheBridgeWithVorPrint() {
    assertEquals(MainActivity.class.getName(), bridge.getContext().getPackageManager()
        .getLaunchIntentForPackage("com.talnotec.app").getComponent().getClassName());
    assertNotNull(bridge.getPlugin("VorPrint"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void printSendsTheLoadedHtmlAtItsSize() throws Exception {
    WeakReference<WebView> first =
        new WeakReference<>(post("{html: '<p>Hi</p>', name: 'Label', widthMm: 80, heightMm: 200}"));
    // A second call plus a garbage collection shows the first view is held strongly by the plugin
    // until its page finishes; otherwise first.get() would return null.
    finish(post("{}"));
    System.gc();
    PrintAttributes attrs = finish(first.get());
    assertEquals("<p>Hi</p>", shadowOf(first.get()).getLastLoadDataWithBaseURL().data);
    assertEquals("Label", RecordingPrintManager.name);
    // 80 mm is 3149.6 mils, rounded to 3150, and 200 mm is 7874 mils.
    assertEquals(new PrintAttributes.MediaSize("talnotec_3150x7874", "Label", 3150, 7874).toString(),
        attrs.getMediaSize().toString());
    assertEquals(PrintAttributes.Margins.NO_MARGINS, attrs.getMinMargins());
    assertTrue(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript().contains("\"success\":true"));
  }

  @Test
  public void nearA4AndMissingOptionsGetA4() throws Exception {
    // 209.5 by 297.9 mm is close enough to 210 by 297 to map to ISO_A4.
    assertEquals("ISO_A4", finish(post("{widthMm: 209.5, heightMm: 297.9}")).getMediaSize().getId());
    assertEquals("ISO_A4", finish(post("{}")).getMediaSize().getId());
    assertEquals("talnoTec", RecordingPrintManager.name);
  }

  // Draining the main looper lets the print posted from onPageFinished run before the attributes
  // are read.
  private PrintAttributes finish(WebView loaded) {
    shadowOf(loaded).getWebViewClient().onPageFinished(loaded, "https://localhost/");
    shadowOf(Looper.getMainLooper()).idle();
    return RecordingPrintManager.attributes;
  }

  private WebView post(String options) throws Exception {
    Field printViews = VorPrintPlugin.class.getDeclaredField("printViews");
    printViews.setAccessible(true);
    // The list is live, so after the post its last element is the view that call added.
    List<?> views = (List<?>) printViews.get(bridge.getPlugin("VorPrint").getInstance());
    RecordingPrintManager.name = null;
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{callbackId: '7', pluginId: 'VorPrint', methodName: 'print', options: " + options + "}");
    // The main looper is drained again because background work may post back to it.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(Looper.getMainLooper()).idle();
    // Printing must wait for the page to load, so no job may exist yet.
    assertNull(RecordingPrintManager.name);
    return (WebView) views.get(views.size() - 1);
  }
}
