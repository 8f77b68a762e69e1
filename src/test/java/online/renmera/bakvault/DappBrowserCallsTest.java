/*
 * Drives each DappBrowser method through the harness and asserts the plugin's answer together with
 * what the call did to the browser's dialog and WebView and which events it emitted. Each test
 * opens the same https page first and then makes its calls; the link test instead asks the page's
 * WebViewClient directly with proxied requests.
 */
package online.renmera.bakvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;

import org.json.JSONObject;
import org.junit.Test;

/** The calls that the web layer makes on the DappBrowser plugin. */
public class DappBrowserCallsTest extends BridgeHarness {

    private static final String PAGE = "https://app.example.org/";

    @Test
    public void closeDismissesBlanksAndTellsTheHost() throws Exception {
        // Subscribing before open lets this listener catch the closed event.
        String closed = listen("closed");
        open(PAGE);

        assertTrue(call("close", "{}").getBoolean("success"));

        assertFalse(dialog.isShowing());
        // Close leaves the page on about:blank as well as dismissing the dialog.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        assertEquals(1, events(closed).size());
    }

    @Test
    public void setVisibleHidesAndShowsTheSamePage() throws Exception {
        open(PAGE);
        View window = dialog.getWindow().getDecorView();

        // Hiding sets the dialog's decor view to GONE; showing it again makes it VISIBLE without
        // loading a new address, as the unchanged last loaded URL shows.
        call("setVisible", "{\"visible\":false}");
        assertEquals(View.GONE, window.getVisibility());

        call("setVisible", "{\"visible\":true}");
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(PAGE, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void navigateLoadsOnlyHttps() throws Exception {
        open(PAGE);

        call("navigate", "{\"url\":\"https://other.example.org/pool\"}");
        assertEquals("https://other.example.org/pool", shadowOf(page).getLastLoadedUrl());

        // A javascript: address and a call with no url get the same rejection, and neither
        // replaces the page.
        assertEquals("Only https addresses can be opened.", error(call("navigate", "{\"url\":\"javascript:alert(1)\"}")));
        assertEquals("Only https addresses can be opened.", error(call("navigate", "{}")));
        assertEquals("https://other.example.org/pool", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void linksToOtherSchemesAreDropped() throws Exception {
        open(PAGE);

        // false lets the WebView load the link itself; the scheme check accepts HTTPS in capitals,
        // while intent and plain http links are consumed and dropped.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("HTTPS://app.example.org/a")));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("intent://scan")));
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, request("http://app.example.org")));
    }

    @Test
    public void goBackAnswersWhetherThePageWentBack() throws Exception {
        open(PAGE);
        // With no history, the answer's data carries wentBack false.
        assertFalse(call("goBack", "{}").getJSONObject("data").getBoolean("wentBack"));

        // Two history entries give the page somewhere to go back to, and exactly one goBack is
        // made.
        shadowOf(page).pushEntryToHistory(PAGE);
        shadowOf(page).pushEntryToHistory(PAGE + "swap");

        assertTrue(call("goBack", "{}").getJSONObject("data").getBoolean("wentBack"));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void reloadReloadsThePage() throws Exception {
        open(PAGE);

        call("reload", "{}");

        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void respondSettlesThePageRequest() throws Exception {
        open(PAGE);

        // resultJson goes into the script as a raw JavaScript value after the quoted id and true.
        call("respond", "{\"id\":\"7\",\"resultJson\":\"{\\\"ok\\\":1}\"}");
        assertEquals("window.__bakvaultSettle(\"7\",true,{\"ok\":1})", evaluated());

        call("respond", new JSONObject().put("id", "a\"b\\c\n").put("error", "refus\u00e9").put("code", 4001).toString());
        assertEquals("window.__bakvaultSettle(\"a\\\"b\\\\c\\n\",false,\"refus\\u00e9\",4001)", evaluated());

        // The id is required even when a result is present.
        assertEquals("Missing id.", error(call("respond", "{\"resultJson\":\"1\"}")));
    }

    @Test
    public void emitSendsAWalletEventIntoThePage() throws Exception {
        open(PAGE);

        call("emit", "{\"event\":\"accountsChanged\",\"dataJson\":\"[\\\"0xab\\\"]\"}");
        // The event name is quoted and dataJson is passed through as a raw JavaScript value.
        assertEquals("window.__bakvaultEmit(\"accountsChanged\",[\"0xab\"])", evaluated());

        assertEquals("Missing event.", error(call("emit", "{\"dataJson\":\"1\"}")));
    }

    /**
     * The proxy answers every method with the parsed Uri, which suits callers that only read
     * getUrl.
     */
    private static WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(
            WebResourceRequest.class.getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> Uri.parse(url)
        );
    }
}
