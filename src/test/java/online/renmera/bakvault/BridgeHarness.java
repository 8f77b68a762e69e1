/*
 * Boots MainActivity under Robolectric with the real Capacitor bridge and plays the part of the
 * web layer that talks to it. post builds the JSON message Capacitor's JS runtime would send and
 * hands it to the bridge WebView's androidBridge interface. settle then drains the loopers and
 * collects every fromNative reply into messages, and call, listen and events search that list by
 * callbackId. open, button and find locate the browser's dialog and WebView for the tests. Two
 * shadows replace WebView provider pieces that the activity needs and Robolectric does not supply.
 */
package online.renmera.bakvault;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity with the real Capacitor bridge and plays the web layer's
 * part: posts plugin calls to the bridge and reads what it sends back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeHarness.ServiceWorkers.class, BridgeHarness.FileChooserResult.class})
public abstract class BridgeHarness {

    // Built and taken through its full lifecycle by start before each test.
    protected MainActivity activity;
    /** Every message the bridge sent to the web layer, in order. */
    protected final List<JSONObject> messages = new ArrayList<>();
    // The dialog shown most recently when open ran; button and the tests read views from its decor
    // view.
    protected Dialog dialog;
    // The first WebView that a depth-first search finds in that dialog.
    protected WebView page;
    // Counter behind the callbackIds cb1, cb2 and so on; JUnit makes a new instance for each test,
    // so ids restart with every test.
    private int callbacks;

    @Before
    public void start() {
        // Registers a current WebView package before the activity starts, so startup code that
        // asks for the WebView package's name and version finds one.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a DappBrowser call as Capacitor's JS runtime does; returns its answer. */
    protected JSONObject call(String method, String options) throws Exception {
        // The reply is already in messages because post settles the loopers before returning; the
        // first message with the same callbackId wins, and null means the bridge sent no answer.
        String callbackId = post(method, options);
        for (JSONObject message : messages) {
            if (message.getString("callbackId").equals(callbackId)) return message;
        }
        return null;
    }

    /** The message of a call the plugin rejected. */
    protected static String error(JSONObject answer) throws Exception {
        // Fails the test if the plugin resolved the call instead of rejecting it.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /** Subscribes to an event; returns the listener's callbackId, which its events carry. */
    protected String listen(String event) throws Exception {
        // The event name is spliced into the JSON text as is, so it must contain no quotes or
        // backslashes.
        return post("addListener", "{\"eventName\":\"" + event + "\"}");
    }

    private String post(String method, String options) throws Exception {
        // Pre-increment makes the first id cb1.
        String callbackId = "cb" + ++callbacks;
        // Capacitor's bridge WebView exposes its MessageHandler under the name androidBridge, so
        // going through it runs the same dispatch path as a real page.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView())
            .getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId).put("pluginId", "DappBrowser").put("methodName", method)
            .put("options", new JSONObject(options)).put("type", "message").toString());
        // Settling here means callers see the plugin's reply without running loopers themselves.
        settle();
        return callbackId;
    }

    // Collects the data payloads of every message for one listener in arrival order; messages for
    // that callbackId without a data field are skipped.
    protected List<JSONObject> events(String listener) throws Exception {
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject message : messages) {
            if (message.getString("callbackId").equals(listener) && message.has("data")) {
                payloads.add(message.getJSONObject("data"));
            }
        }
        return payloads;
    }

    /** Opens a page as the web layer does and finds the browser's dialog and WebView. */
    protected JSONObject open(String url) throws Exception {
        // The providerScript is a marker that later tests look for among the page's evaluated
        // scripts.
        JSONObject answer = call("open", new JSONObject().put("url", url).put("providerScript", "window.provider = 1").toString());
        // Relies on the browser's dialog being the latest one shown; null as text makes find take
        // the first WebView of any kind.
        dialog = ShadowDialog.getLatestDialog();
        page = find(dialog.getWindow().getDecorView(), WebView.class, null);
        return answer;
    }

    /** Runs the plugin thread, then the main thread task by task, recording each reply. */
    protected void settle() throws Exception {
        // Other loopers, such as the plugin's thread, are idled first so the work they post to the
        // main thread is queued before the drain below.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        // ShadowWebView keeps only the last evaluated script, so the main looper runs one task at
        // a time and the script is checked after each; otherwise replies sent by consecutive tasks
        // would overwrite each other.
        ShadowWebView bridge = shadowOf(activity.getBridge().getWebView());
        String last = bridge.getLastEvaluatedJavascript();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            String script = bridge.getLastEvaluatedJavascript();
            // A script counts as new when the last evaluated one changed during the task. The 28
            // characters cut are the prefix window.Capacitor.fromNative( and the final character
            // is its closing parenthesis, which leaves the JSON message.
            if (script != last && script.startsWith("window.Capacitor.fromNative(")) {
                messages.add(new JSONObject(script.substring(28, script.length() - 1)));
            }
            last = script;
        }
    }

    // The last script the browser's page WebView evaluated, as opposed to the bridge WebView's.
    protected String evaluated() {
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    protected Button button(String label) {
        return find(dialog.getWindow().getDecorView(), Button.class, label);
    }

    // Pre-order depth-first search that returns the first view of the given type which, when text
    // is given, shows exactly that text; the text check casts to TextView, so a non-null text
    // needs a TextView type.
    @SuppressWarnings("unchecked")
    protected static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Stands in for the WebView provider's service worker controller, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A fresh controller on each call that has no settings and ignores the client it is
            // given.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Stands in for the WebView provider's reading of a file chooser's result. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Maps the result intent's data to a one-element array and a missing intent or data to
            // null; the result code is not consulted.
            return data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }
}
