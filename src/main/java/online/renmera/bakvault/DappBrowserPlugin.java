/*
 * Shows an https web page in a full-screen native dialog and relays messages between that page and
 * the Capacitor host app. Host calls such as open, navigate, respond and emit run on the UI
 * thread. The first open builds the dialog, and every open installs the provider script before
 * loading the address. The page posts requests through an object named BAKvaultNative, which
 * reaches the host as "dappRequest" events; the host answers through respond, which calls
 * window.__bakvaultSettle in the page. Navigation, address-bar entry and closing go back to the
 * host as "navigated", "addressEntered" and "closed" events.
 */
package online.renmera.bakvault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.HashSet;

/**
 * Hosts a dApp web page in a full-screen WebView and talks to it over a small
 * channel. The page's scripts may use alerts, confirmations and prompts, and
 * may choose a file for upload. Multiple windows are disabled and navigation
 * to anything other than https is rejected.
 */
@CapacitorPlugin(name = "DappBrowser")
public class DappBrowserPlugin extends Plugin {

    private static final HashSet<String> ALLOWED_SCHEMES =
        new HashSet<>(Collections.singletonList("https"));

    /**
     * Created by buildDialog on the first open and reused afterwards; it is null until then, which
     * is why host methods check it before use.
     */
    private Dialog dialog;
    /**
     * Built together with the dialog; host methods guard against null because navigate, reload or
     * respond may arrive before any open.
     */
    private WebView webView;
    // The address bar inside the dApp browser toolbar. While not being edited it
    // shows the site's host rather than the full address.
    private EditText urlLabel;
    // The full address the current page was loaded at.
    private String currentFullUrl = "";

    /**
     * Provider source given to open; an empty string means nothing is installed or injected.
     */
    private String providerScript = "";
    // True when the provider was installed as a document-start script, so
    // onPageStarted does not inject it a second time.
    private boolean providerRunsAtDocumentStart = false;
    /**
     * Kept so applyProviderScript can remove the earlier registration before installing a new one.
     */
    private ScriptHandler providerScriptHandler;
    private ProgressBar progress;
    /**
     * At most one file request is pending. The result handler answers and clears it, and it is
     * answered with null when replaced or when launching fails.
     */
    private ValueCallback<Uri[]> pendingFileCallback;

    private ActivityResultLauncher<Intent> fileLauncher;

    @Override
    public void load() {
        // Registered in load with a fixed key so the launcher exists before onShowFileChooser can
        // use it.
        fileLauncher = getActivity().getActivityResultRegistry().register(
            "bakvault-dapp-file-chooser",
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                ValueCallback<Uri[]> callback = pendingFileCallback;

                // A result that arrives with no pending callback is dropped.
                if (callback == null) return;

                // parseResult turns the result code and returned intent into the URI array the
                // page receives; for a cancelled chooser it gives null, meaning no file was
                // chosen.
                Uri[] uris = WebChromeClient.FileChooserParams.parseResult(
                    result.getResultCode(),
                    result.getData()
                );

                callback.onReceiveValue(uris);
                // Cleared after answering so a later result cannot reuse the same callback.
                pendingFileCallback = null;
            }
        );
    }

    /** Called by Capacitor when the native dApp browser should be shown. */
    @PluginMethod
    public void open(final PluginCall call) {
        final String url = call.getString("url");
        final String script = call.getString("providerScript", "");

        // Checked before switching threads, so a rejected call never touches the UI; a missing url
        // is rejected the same way.
        if (url == null || !isAllowed(url)) {
            call.reject("Only https addresses can be opened.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // A null script is stored as "", so later isEmpty checks need no null guard.
            providerScript = script == null ? "" : script;
            // Only the first open builds the dialog; later opens reuse the same WebView with its
            // history.
            if (dialog == null) buildDialog();
            // Installed before loadUrl so a document-start provider is already in place for the
            // first page.
            applyProviderScript();
            webView.loadUrl(url);
            dialog.show();
            // Resolves once loading has started, not when the page finishes.
            call.resolve();
        });
    }

    @PluginMethod
    public void close(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // Replaces the page with an empty one while keeping the WebView for the next open;
            // "closed" is still sent even if no dialog was ever built.
            if (webView != null) webView.loadUrl("about:blank");
            notifyListeners("closed", new JSObject());
            call.resolve();
        });
    }

    /** Shows or hides the browser without destroying the current page. */
    @PluginMethod
    public void setVisible(PluginCall call) {
        // A missing value defaults to true; comparing with Boolean.TRUE avoids unboxing a null.
        final boolean visible = Boolean.TRUE.equals(call.getBoolean("visible", true));

        getActivity().runOnUiThread(() -> {
            if (dialog != null) {
                // hide keeps the dialog and page, unlike close, so showing it again resumes where
                // it was.
                if (visible) dialog.show();
                else dialog.hide();
            }

            call.resolve();
        });
    }

    @PluginMethod
    public void navigate(PluginCall call) {
        final String url = call.getString("url");

        if (url == null || !isAllowed(url)) {
            call.reject("Only https addresses can be opened.");
            return;
        }

        getActivity().runOnUiThread(() -> {
            // Without a built WebView the call still resolves but nothing loads.
            if (webView != null) webView.loadUrl(url);
            call.resolve();
        });
    }

    @PluginMethod
    public void goBack(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // wentBack is false both when there is no WebView and when there is no history, so the
            // host learns whether a step back really happened.
            boolean wentBack = webView != null && webView.canGoBack();

            if (wentBack) webView.goBack();

            JSObject result = new JSObject();
            result.put("wentBack", wentBack);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void reload(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (webView != null) webView.reload();
            call.resolve();
        });
    }

    /**
     * Delivers a result or an error for a request the dApp page made.
     * `resultJson` is inserted into the script as raw JSON.
     */
    @PluginMethod
    public void respond(PluginCall call) {
        final String id = call.getString("id");

        if (id == null) {
            call.reject("Missing id.");
            return;
        }

        // resultJson defaults to the JavaScript literal null and is placed in the script as
        // written.
        final String resultJson = call.getString("resultJson", "null");
        final String error = call.getString("error");
        final Integer code = call.getInt("code");
        // The code is written as a bare number, or null when absent.
        final String codeJson = code == null ? "null" : String.valueOf(code);

        getActivity().runOnUiThread(() -> {
            // A non-null error takes precedence over any resultJson. Example: id "7", error
            // "Denied", code 1 builds window.__bakvaultSettle("7",false,"Denied",1).
            if (error != null) {
                evaluate(
                    "window.__bakvaultSettle(" + quote(id) +
                    ",false," + quote(error) + "," + codeJson + ")"
                );
            } else {
                // Example: id "7" with resultJson {"a":1} builds
                // window.__bakvaultSettle("7",true,{"a":1}).
                evaluate(
                    "window.__bakvaultSettle(" + quote(id) +
                    ",true," + resultJson + ")"
                );
            }

            call.resolve();
        });
    }

    /** Emits a wallet event into the page. */
    @PluginMethod
    public void emit(PluginCall call) {
        final String event = call.getString("event");

        if (event == null) {
            call.reject("Missing event.");
            return;
        }

        final String dataJson = call.getString("dataJson", "null");

        // The script runs later on the UI thread; the resolve below does not wait for it.
        getActivity().runOnUiThread(() ->
            evaluate(
                "window.__bakvaultEmit(" +
                quote(event) + "," + dataJson + ")"
            )
        );

        call.resolve();
    }

    private static String hostOf(String url) {
        if (url == null || url.isEmpty()) return "";
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Fall back to the raw address rather than showing nothing at all for a
        // URL that has no resolvable host.
        return host != null ? host : url;
    }

    private boolean isAllowed(String url) {
        try {
            String scheme = Uri.parse(url).getScheme();
            return scheme != null && ALLOWED_SCHEMES.contains(scheme.toLowerCase());
        } catch (Exception error) {
            return false;
        }
    }

    /** Bridge used by the document to send requests to BAKvault. */
    private class NativeBridge {
        /**
         * Fallback channel used only when the message-listener feature is missing; it cannot know
         * the sender's origin or frame, so both are passed as null.
         */
        @JavascriptInterface
        public void postMessage(String json) {
            // JavascriptInterface methods are called on a WebView background thread, so the
            // request is moved to the UI thread before reaching the host.
            getActivity().runOnUiThread(() ->
                forwardRequest(json, null, null)
            );
        }
    }

    /** Passes a page request to the host, with the sender's origin and frame when known. */
    private void forwardRequest(String json, String origin, Boolean isMainFrame) {
        // The page's JSON is passed on as an unparsed string; origin and isMainFrame are left out
        // entirely when unknown rather than sent as null.
        JSObject data = new JSObject();
        data.put("json", json);
        if (origin != null) data.put("origin", origin);
        if (isMainFrame != null) data.put("isMainFrame", isMainFrame.booleanValue());
        notifyListeners("dappRequest", data);
    }

    private class BrowserChrome extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progress == null) return;

            progress.setProgress(newProgress);
            // The bar shows while progress is below 100 and hides at 100; for example 40 shows it
            // 40% full.
            progress.setVisibility(
                newProgress < 100 ? View.VISIBLE : View.GONE
            );
        }

        private AlertDialog.Builder dialogFor(String frameUrl) {
            String pageHost = hostOf(currentFullUrl);
            String frameHost = frameUrl == null ? null : Uri.parse(frameUrl).getHost();

            // Name a foreign frame's origin so such a prompt cannot impersonate
            // the top-level site.
            String title = pageHost + " says";
            if (frameHost != null && !frameHost.isEmpty() && !frameHost.equalsIgnoreCase(pageHost)) {
                title = "An embedded page at " + frameHost + " says";
            }

            return new AlertDialog.Builder(getActivity()).setTitle(title);
        }

        @Override
        public boolean onJsAlert(WebView view, String frameUrl, String message, JsResult result) {
            // Returning true tells WebView the dialog is handled here, so the JsResult is settled
            // by the OK button or, on back or outside touch, by the cancel listener.
            dialogFor(frameUrl)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .setOnCancelListener(dialog -> result.cancel())
                .show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String frameUrl, String message, JsResult result) {
            // OK confirms; the Cancel button and a dismissal by back or outside touch both cancel.
            dialogFor(frameUrl)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();

            return true;
        }

        @Override
        public boolean onJsPrompt(
            WebView view,
            String frameUrl,
            String message,
            String defaultValue,
            JsPromptResult result
        ) {
            EditText input = new EditText(getActivity());
            input.setSingleLine(true);
            if (defaultValue != null) input.setText(defaultValue);

            // OK passes the typed text back as the prompt's value; Cancel or dismissal returns no
            // value.
            dialogFor(frameUrl)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel())
                .setOnCancelListener(dialog -> result.cancel())
                .show();

            return true;
        }

        @Override
        public boolean onShowFileChooser(
            WebView view,
            ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams
        ) {
            // An earlier unanswered request is answered with null before being replaced, so it is
            // not left waiting.
            if (pendingFileCallback != null) {
                pendingFileCallback.onReceiveValue(null);
            }

            pendingFileCallback = filePathCallback;

            try {
                // createIntent builds the picker intent from the page's accept types and options;
                // if launching throws, the pending slot is cleared and the page is told no file
                // was chosen.
                fileLauncher.launch(fileChooserParams.createIntent());
                return true;
            } catch (Exception error) {
                pendingFileCallback = null;
                filePathCallback.onReceiveValue(null);
                return false;
            }
        }
    }

    private void evaluate(String script) {
        // Does nothing before the WebView exists, and the script's result is ignored.
        if (webView != null) webView.evaluateJavascript(script, null);
    }

    /** Produces a JavaScript string literal. */
    private static String quote(String value) {
        StringBuilder builder = new StringBuilder("\"");

        for (int i = 0; i < value.length(); i++) {
            char item = value.charAt(i);

            switch (item) {
                case '\\':
                    builder.append("\\\\");
                    break;

                case '"':
                    builder.append("\\\"");
                    break;

                case '\n':
                    builder.append("\\n");
                    break;

                case '\r':
                    builder.append("\\r");
                    break;

                case '\t':
                    builder.append("\\t");
                    break;

                default:
                    if (item < 0x20 || item > 0x7E) {
                        builder.append(String.format("\\u%04x", (int) item));
                    } else {
                        builder.append(item);
                    }
            }
        }

        builder.append('"');
        return builder.toString();
    }

    /**
     * Installs the provider as a document-start script where supported,
     * replacing or, for an empty script, removing an earlier one.
     * Otherwise `onPageStarted` injects it.
     */
    private void applyProviderScript() {
        // open calls this after buildDialog, so the WebView exists there.
        if (webView == null) return;

        // Reset first so every early return below leaves injection to onPageStarted.
        providerRunsAtDocumentStart = false;

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            return;
        }

        try {
            // Removing the earlier registration keeps repeated opens from stacking two copies of
            // the provider.
            if (providerScriptHandler != null) {
                providerScriptHandler.remove();
                providerScriptHandler = null;
            }

            // With an empty script nothing is installed and the flag stays false; onPageStarted
            // also skips empty scripts.
            if (providerScript.isEmpty()) return;

            // The "*" rule matches every origin.
            providerScriptHandler = WebViewCompat.addDocumentStartJavaScript(
                webView,
                providerScript,
                Collections.singleton("*")
            );

            providerRunsAtDocumentStart = true;
        } catch (Exception error) {
            // Keep page loading and fallback injection operational if a vendor
            // WebView rejects user scripts at runtime.
            providerRunsAtDocumentStart = false;
        }
    }

    /**
     * Runs only once, guarded by open's null check. The layout is the toolbar, a 3dp progress bar,
     * then the WebView filling the rest.
     */
    private void buildDialog() {
        dialog = new Dialog(
            getActivity(),
            android.R.style.Theme_Black_NoTitleBar
        );

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setFitsSystemWindows(true);

        LinearLayout toolbar = buildToolbar();
        root.addView(toolbar);

        progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        root.addView(
            progress,
            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(3))
        );

        webView = new WebView(getActivity());
        WebSettings settings = webView.getSettings();
        // Scripts and storage are enabled for the page, while file and content access and mixed
        // content are turned off.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setUserAgentString(
            settings.getUserAgentString() + " BAKvault/1.0"
        );

        // CookieManager is a process-wide singleton, so accepting cookies applies to every WebView
        // in the app; third-party cookies are enabled for this WebView only.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new BrowserChrome());
        // The message listener reports the sender's origin and whether it is the main frame. Both
        // paths use the name BAKvaultNative with a postMessage method, so the page calls it the
        // same way.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                webView,
                "BAKvaultNative",
                Collections.singleton("*"),
                (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                    forwardRequest(
                        message.getData(),
                        sourceOrigin == null ? null : sourceOrigin.toString(),
                        isMainFrame
                    )
            );
        } else {
            webView.addJavascriptInterface(new NativeBridge(), "BAKvaultNative");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Used only when no document-start script is installed; the provider is then
                // evaluated each time a page starts.
                if (
                    !providerRunsAtDocumentStart &&
                    !providerScript.isEmpty()
                ) {
                    view.evaluateJavascript(providerScript, null);
                }
                // Called both at start and at finish, so the host gets "navigated" twice per load.
                reportNavigation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                reportNavigation(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                WebView view,
                WebResourceRequest request
            ) {
                // Keep the browser on https: any navigation to another scheme
                // is dropped.
                String target = request.getUrl().toString();
                // Returning true cancels the navigation; loads started with loadUrl do not pass
                // through here.
                return !isAllowed(target);
            }
        });

        // Zero height with weight 1 gives the WebView all space left below the toolbar and
        // progress bar.
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f
        );

        root.addView(webView, webParams);

        dialog.setContentView(root);
        dialog.setCancelable(true);
        dialog.setOnKeyListener((unusedDialog, keyCode, event) -> {
            // Acting on key-up and returning true stops the dialog's own back handling. History is
            // walked first, and only with none left is the browser closed, as the close button
            // does.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (webView.canGoBack()) webView.goBack();
                else {
                    notifyListeners("closed", new JSObject());
                    dialog.dismiss();
                    webView.loadUrl("about:blank");
                }

                return true;
            }

            return false;
        });
    }

    private LinearLayout buildToolbar() {
        LinearLayout toolbar = new LinearLayout(getActivity());
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setBackgroundColor(Color.parseColor("#F3F4F6"));

        int padding = dp(8);
        toolbar.setPadding(padding, padding, padding, padding);
        toolbar.setLayoutParams(
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        );

        // Unlike the back key, this does nothing when there is no history.
        Button back = toolbarButton("‹", view -> {
            if (webView.canGoBack()) webView.goBack();
        });

        toolbar.addView(back);

        // The address bar. It shows the site's host while the page is viewed, and
        // the full editable address while it is being typed, like a browser.
        urlLabel = new EditText(getActivity());
        urlLabel.setSingleLine(true);
        urlLabel.setInputType(
            android.text.InputType.TYPE_CLASS_TEXT |
            android.text.InputType.TYPE_TEXT_VARIATION_URI
        );
        urlLabel.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlLabel.setHint("Search or type a web address");
        urlLabel.setBackgroundColor(Color.TRANSPARENT);
        urlLabel.setTextColor(Color.parseColor("#111827"));
        urlLabel.setTextSize(13);
        urlLabel.setPadding(dp(8), 0, dp(8), 0);
        urlLabel.setLayoutParams(
            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        );

        urlLabel.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                // While editing, show the whole address so it can be read and
                // corrected; while viewing, show only where the site lives.
                urlLabel.setText(currentFullUrl);
                // Posting defers the selection until the focus change has finished, so the whole
                // address ends up selected.
                urlLabel.post(() -> urlLabel.selectAll());
            } else {
                urlLabel.setText(hostOf(currentFullUrl));
            }
        });

        urlLabel.setOnEditorActionListener((view, actionId, event) -> {
            // Accepts the keyboard's Go action or a hardware Enter key-down; for anything else it
            // returns false so the field keeps its default handling.
            boolean go =
                (actionId == EditorInfo.IME_ACTION_GO) ||
                (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                 event.getAction() == KeyEvent.ACTION_DOWN);

            if (!go) return false;

            // Hand the entered text to the host to resolve.
            JSObject data = new JSObject();
            // The raw text is sent as typed; the field loads nothing itself, leaving the host to
            // decide whether to call navigate.
            data.put("text", urlLabel.getText().toString());
            notifyListeners("addressEntered", data);

            // Clearing focus fires the focus listener, which puts the host display back.
            urlLabel.clearFocus();
            android.view.inputmethod.InputMethodManager imm =
                (android.view.inputmethod.InputMethodManager)
                getActivity().getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(urlLabel.getWindowToken(), 0);
            }

            return true;
        });

        toolbar.addView(urlLabel);

        Button reload = toolbarButton("⟳", view -> webView.reload());

        toolbar.addView(reload);

        // Same sequence as the back key with no history; unlike the close method there is no call
        // to resolve.
        Button close = toolbarButton("✕", view -> {
            notifyListeners("closed", new JSObject());
            dialog.dismiss();
            webView.loadUrl("about:blank");
        });

        toolbar.addView(close);

        return toolbar;
    }

    private Button toolbarButton(String label, View.OnClickListener click) {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setTextSize(16);
        button.setAllCaps(false);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(Color.parseColor("#4F46E5"));
        button.setMinWidth(dp(40));
        // TextView and View keep separate minimum widths, so both are set to the same 40dp.
        button.setMinimumWidth(dp(40));
        button.setPadding(dp(6), 0, dp(6), 0);
        button.setOnClickListener(click);
        return button;
    }

    /** Records the address of the page now on screen and tells the host. */
    private void reportNavigation(String url) {
        // A null url is stored as "", so hostOf and the focus listener always receive a string.
        currentFullUrl = url == null ? "" : url;

        // Only rewrite the bar when the user is not editing it, so navigating
        // never yanks a half-typed address out from under their fingers.
        if (urlLabel != null && !urlLabel.hasFocus()) {
            String host = Uri.parse(url).getHost();
            urlLabel.setText(host == null ? url : host);
        }

        JSObject data = new JSObject();
        data.put("url", url);
        // Lets the host enable or disable its own back control after each load report.
        data.put("canGoBack", webView != null && webView.canGoBack());
        notifyListeners("navigated", data);
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded; dp(8) at density 2.75 gives 22.
        return Math.round(
            value *
            getActivity().getResources().getDisplayMetrics().density
        );
    }
}
