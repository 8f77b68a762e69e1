/*
 * Checks that MainActivity starts with the DappBrowser plugin registered, that the plugin's open
 * call shows a dialog loading an https address, and that open refuses a plain http one.
 */
package online.renmera.bakvault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeHarness {

    @Test
    public void startsWithTheDappBrowserAndOpensAnHttpsPage() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("DappBrowser"));

        JSONObject answer = open("https://app.example.org/swap");

        assertTrue(dialog.isShowing());
        assertEquals("https://app.example.org/swap", shadowOf(page).getLastLoadedUrl());
        assertTrue(answer.getBoolean("success"));
    }

    @Test
    public void rejectsAnAddressThatIsNotHttps() throws Exception {
        // No page is opened first, so the rejection is checked with no browser dialog shown.
        JSONObject answer = call("open", "{\"url\":\"http://app.example.org\"}");

        assertEquals("Only https addresses can be opened.", error(answer));
    }
}
