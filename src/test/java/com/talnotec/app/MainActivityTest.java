package com.talnotec.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.*;
import android.webkit.*;
import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

// Stands in for what no machine here has: the WebView's provider and renderer, the print service.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.NoServiceWorkers.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {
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
  private WebView page;

  @Before
  public void start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130";
    ShadowWebView.setCurrentWebViewPackage(webView);
    bridge = Robolectric.setupActivity(MainActivity.class).getBridge();
  }

  @Test
  public void startBuildsTheBridgeWithVorPrint() {
    assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.talnotec.app").getComponent().getClassName());
    assertNotNull(bridge.getPlugin("VorPrint"));
    assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
  }

  @Test
  public void printSendsTheLoadedHtmlAtItsSize() throws Exception {
    PrintAttributes attrs = print("{html: '<p>Hi</p>', name: 'Label', widthMm: 80, heightMm: 200}");
    assertEquals("<p>Hi</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
    assertEquals("Label", RecordingPrintManager.name);
    assertEquals(new PrintAttributes.MediaSize("talnotec_3150x7874", "Label", 3150, 7874).toString(),
        attrs.getMediaSize().toString());
    assertEquals(PrintAttributes.Margins.NO_MARGINS, attrs.getMinMargins());
    assertTrue(shadowOf(bridge.getWebView()).getLastEvaluatedJavascript()
        .endsWith("\"7\",\"pluginId\":\"VorPrint\",\"methodName\":\"print\",\"success\":true})"));
  }

  @Test
  public void nearA4AndMissingOptionsGetA4() throws Exception {
    assertEquals("ISO_A4", print("{widthMm: 209.5, heightMm: 297.9}").getMediaSize().getId());
    assertEquals("ISO_A4", print("{}").getMediaSize().getId());
    assertEquals("talnoTec", RecordingPrintManager.name);
  }

  private PrintAttributes print(String options) throws Exception {
    Field printView = VorPrintPlugin.class.getDeclaredField("printView");
    printView.setAccessible(true);
    Object plugin = bridge.getPlugin("VorPrint").getInstance();
    printView.set(plugin, null);
    RecordingPrintManager.name = null;
    ((MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge"))
        .postMessage("{callbackId: '7', pluginId: 'VorPrint', methodName: 'print', options: " + options + "}");
    for (int i = 0; i < 500 && printView.get(plugin) == null; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    page = (WebView) printView.get(plugin);
    assertNull(RecordingPrintManager.name);
    shadowOf(page).getWebViewClient().onPageFinished(page, "https://localhost/");
    shadowOf(Looper.getMainLooper()).idle();
    return RecordingPrintManager.attributes;
  }
}
