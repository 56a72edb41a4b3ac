/*
 * Renders caller-supplied HTML in an off-screen WebView on the UI thread and, once loading
 * finishes, sends it to the system print service at the requested page size in millimetres.
 * Omitted arguments default to empty HTML, a fixed job name and A4. Each view stays in the list
 * until its job is submitted, and the call resolves after submission.
 */
package com.talnotec.app;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.ArrayList;

@CapacitorPlugin(name = "VorPrint")
public class VorPrintPlugin extends Plugin {

  private ArrayList<WebView> printViews = new ArrayList<>();

  @PluginMethod
  public void print(PluginCall call) {
    final String html = call.getString("html", "");
    final String name = call.getString("name", "talnoTec");
    final double wMm = call.getDouble("widthMm", 210.0);
    final double hMm = call.getDouble("heightMm", 297.0);

    // WebView creation and use must happen on the UI thread.
    getActivity().runOnUiThread(() -> {
      WebView wv = new WebView(getActivity());
      wv.getSettings().setJavaScriptEnabled(false);
      wv.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
          PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(name);
          // Media sizes are given in mils (thousandths of an inch)
          int milsW = (int) Math.round((wMm / 25.4) * 1000);
          int milsH = (int) Math.round((hMm / 25.4) * 1000);
          PrintAttributes.MediaSize mediaSize;
          // Within 1 mm of 210 x 297 the built-in A4 size is used, so 210.4 x 296.8 still maps to
          // A4.
          if (Math.abs(wMm - 210) < 1 && Math.abs(hMm - 297) < 1) {
            mediaSize = PrintAttributes.MediaSize.ISO_A4;
          } else {
            // Otherwise a custom size is built: a 100 mm width gives round(3937.007) = 3937 mils.
            mediaSize = new PrintAttributes.MediaSize("talnotec_" + milsW + "x" + milsH, name, milsW, milsH);
          }
          PrintAttributes attrs = new PrintAttributes.Builder()
            .setMediaSize(mediaSize)
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build();
          pm.print(name, adapter, attrs);
          // Removed once its job is submitted.
          printViews.remove(view);
          call.resolve();
        }
      });
      // The list keeps each WebView reachable while its page loads.
      printViews.add(wv);
      wv.loadDataWithBaseURL("https://localhost/", html, "text/html", "UTF-8", null);
    });
  }
}
