/*
 * Exercises the browser dialog from the page's side and the user's: the toolbar buttons and the
 * back key, the page's native message interface, navigation reports and the address bar,
 * JavaScript alert, confirm and prompt dialogs, file choosing and the progress bar. Each test
 * opens the page through the harness. It then clicks views found in the dialog or calls the
 * WebViewClient and WebChromeClient the browser installed, and settles the loopers where the
 * outcome arrives as a bridge event.
 */
package online.renmera.bakvault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.ProgressBar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the dApp page and the person do inside the browser. */
public class DappPageTest extends BridgeHarness {

    private static final String PAGE = "https://app.example.org/swap";

    /** Loads the page again, now with the WebView's page-load callbacks. */
    private void loaded() throws Exception {
        // Robolectric runs the WebViewClient's page-load callbacks only on loads made after this
        // is set, and open's load came before it, so the navigate call reloads the page to trigger
        // them.
        shadowOf(page).performSuccessfulPageLoadClientCallbacks();
        call("navigate", "{\"url\":\"" + PAGE + "\"}");
    }

    @Test
    public void toolbarCloseAndBackWithoutHistoryCloseTheBrowser() throws Exception {
        String closed = listen("closed");
        open(PAGE);

        // The toolbar's close button is found by its label.
        button("✕").performClick();
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        open(PAGE);
        // With no history, the back key closes the browser just as the close button does.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
        assertFalse(dialog.isShowing());
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        // One closed event for each of the two closings.
        assertEquals(2, events(closed).size());
    }

    @Test
    public void toolbarBackAndBackKeyGoBackInTheHistory() throws Exception {
        String closed = listen("closed");
        open(PAGE);
        // Three history entries leave room for both of the back steps below.
        shadowOf(page).pushEntryToHistory("https://app.example.org/");
        shadowOf(page).pushEntryToHistory(PAGE);
        shadowOf(page).pushEntryToHistory(PAGE + "?pair=eth");

        // The back button and the back key each step back once, and neither closes the dialog
        // while history remains.
        button("‹").performClick();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();

        assertEquals(2, shadowOf(page).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        assertTrue(events(closed).isEmpty());
    }

    @Test
    public void toolbarReloadReloads() throws Exception {
        open(PAGE);

        button("⟳").performClick();

        assertEquals(1, shadowOf(page).getReloadInvocations());
    }

    @Test
    public void pageRequestsReachTheHost() throws Exception {
        String requests = listen("dappRequest");
        open(PAGE);
        // The browser registers this interface on the page WebView; its class may not be public,
        // so postMessage is looked up and made accessible by reflection.
        Object nativeBridge = shadowOf(page).getJavascriptInterface("BAKvaultNative");
        Method postMessage = nativeBridge.getClass().getMethod("postMessage", String.class);
        postMessage.setAccessible(true);

        postMessage.invoke(nativeBridge, "{\"id\":\"1\",\"method\":\"eth_accounts\"}");
        settle();

        // The page's message reaches the host unchanged, as the json field of a dappRequest event.
        assertEquals("{\"id\":\"1\",\"method\":\"eth_accounts\"}", events(requests).get(0).getString("json"));
    }

    @Test
    public void navigationIsReportedAndTheAddressBarFollowsIt() throws Exception {
        String navigated = listen("navigated");
        String entered = listen("addressEntered");
        open(PAGE);

        loaded();

        // After the load, the provider script given to open is the last script run in the page.
        assertEquals("window.provider = 1", evaluated());
        // Two navigated events arrive, and the second carries the loaded URL with canGoBack false.
        assertEquals(2, events(navigated).size());
        assertEquals(PAGE, events(navigated).get(1).getString("url"));
        assertFalse(events(navigated).get(1).getBoolean("canGoBack"));

        EditText address = find(dialog.getWindow().getDecorView(), EditText.class, null);
        // When it is not focused, the address bar shows only the host; focusing it swaps in the
        // full URL for editing.
        assertEquals("app.example.org", address.getText().toString());
        address.requestFocus();
        assertEquals(PAGE, address.getText().toString());

        address.setText("curve.example.com");
        // Submitting with the Go action reports the raw text in an addressEntered event and puts
        // the host back in the bar.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle();
        assertEquals("curve.example.com", events(entered).get(0).getString("text"));
        assertEquals("app.example.org", address.getText().toString());
    }

    @Test
    public void pageDialogsAreTitledAfterTheirHostAndAnswerThePage() throws Exception {
        open(PAGE);
        loaded();
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<String> answers = new ArrayList<>();

        // Each JsResult receiver records which dialog answered, so the final list shows which
        // results completed.
        JsResult alert = new JsResult(result -> answers.add("alert ok"));
        chrome.onJsAlert(page, PAGE, "Signed", alert);
        // A message whose URL has the loaded page's host is titled with that host.
        assertEquals("app.example.org says", title());
        click(AlertDialog.BUTTON_POSITIVE);

        JsResult confirm = new JsResult(result -> answers.add("confirm ok"));
        // A URL whose host differs from the loaded page's is titled as an embedded page.
        chrome.onJsConfirm(page, "https://ads.example.net/frame", "Approve?", confirm);
        assertEquals("An embedded page at ads.example.net says", title());
        // Cancellation is checked through wasCancelled; the confirm adds nothing to answers.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(shadowOf(confirm).wasCancelled());

        JsPromptResult prompt = new JsPromptResult(result -> answers.add(((JsPromptResult) result).getStringResult()));
        chrome.onJsPrompt(page, PAGE, "Name?", "", prompt);
        // Text typed in the prompt's field becomes the prompt's string result.
        find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class, null).setText("vault 1");
        click(AlertDialog.BUTTON_POSITIVE);

        assertEquals(List.of("alert ok", "vault 1"), answers);
    }

    @Test
    public void chosenFilesGoBackToThePage() throws Exception {
        open(PAGE);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        Uri file = Uri.parse("content://files/key.json");

        // Opening a second chooser while the first is pending answers the first callback with null
        // at once.
        assertTrue(chrome.onShowFileChooser(page, first::add, chooser()));
        assertTrue(chrome.onShowFileChooser(page, second::add, chooser()));
        assertNull(first.get(0));

        // Only the newest chooser receives the picked file, converted by the harness's
        // FileChooserResult shadow.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(file));
        // Idling the main looper runs whatever work the delivered result posted before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new Uri[] {file}, second.get(0));
    }

    @Test
    public void progressBarShowsWhileThePageLoads() throws Exception {
        open(PAGE);
        ProgressBar progress = find(dialog.getWindow().getDecorView(), ProgressBar.class, null);

        // Partial progress (40) shows the bar, and full progress (100) hides it.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());

        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    /**
     * Title of the latest alert dialog, which the tests expect to name the message's origin.
     */
    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    /**
     * Clicks a button of the latest alert dialog and idles the main looper so the click handler
     * has answered the JsResult before the assertions run.
     */
    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Minimal single-file chooser parameters; createIntent yields a GET_CONTENT intent for any
     * type, which the test then picks up as the started activity.
     */
    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
    }
}
