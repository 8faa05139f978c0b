/*
 * Tests the account, plans, access and update features through a running MainActivity under
 * Robolectric, finding views by visible text, hint or content description and clicking them as a
 * user would. Results show up only after the main looper runs and other work finishes, so the
 * helpers poll with `until`, idling the looper between checks. Helpers that wait for a new dialog
 * or a started intent first note the previous one, so an earlier result is not mistaken for the
 * new one. Two tests replace the auth client's transport with a lambda to script replies. The
 * parse and checkout-request checks call static methods directly.
 */
package com.ralledor.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account, plans, access and updates; the app's own requests go to the stand-in server (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * JUnit makes a new instance per test, so each test gets a fresh activity already taken
     * through setup (created, started, resumed, visible).
     */
    final MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

    /** A view whose text, hint or description is {@code text}: the description may go on (tiles). */
    static View find(View v, String text) {
        // A content description only has to start with `text`, so a tile whose description carries
        // more after its label still matches.
        CharSequence d = v.getContentDescription();
        if (d != null && d.toString().startsWith(text)) return v;
        // Text and hint must match exactly; matching on the hint is how the EditText fields are
        // found.
        if (v instanceof TextView && (text.equals(((TextView) v).getText().toString())
                || text.equals(String.valueOf(((TextView) v).getHint())))) return v;
        // Depth-first in child order, so the first match wins; for a plain View the loop condition
        // is false and it runs zero times.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        // Null means nothing matched; `click` turns that into an assertion failure that names the
        // text.
        return null;
    }
    /**
     * Unlike `find`, this checks only TextView text, and only for a substring, never the hint or
     * description.
     */
    static boolean shows(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), part)) return true;
        return false;
    }
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
    /**
     * The view found by `hint` must be an EditText, or the cast throws.
     */
    static void type(View root, String hint, String value) { ((EditText) find(root, hint)).setText(value); }
    /**
     * Runs at most 1500 failed checks with a 20 ms sleep after each, about 30 s plus idle time,
     * then fails with "timed out". Each round idles the main looper so posted callbacks can change
     * the state being checked.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 1500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
    Intent started() throws InterruptedException {
        Intent[] next = {null};
        // `getNextStartedActivity` consumes the intent, so it is kept in a one-slot array, the
        // only way the lambda can hand it back.
        until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }
    AlertDialog alertAfter(Runnable action) throws InterruptedException {
        // Captured before `action` runs and compared by identity, so only a dialog created
        // afterwards ends the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
    View myAccount() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        click(app.root, "My Account");
        // The dialog is read right after the click, so opening it must be synchronous. The
        // assertion below proves it is new.
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog() != before);
        // Waiting for the sign-in prompt also requires the dialog to open signed out.
        until(() -> shows(d, "Sign in or create an account"));
        return d;
    }

    @Test public void myAccountCreatesSignsOutAndSignsInAgain() throws Exception {
        // `System.nanoTime()` makes a new email each run, so creating the account never hits one
        // left by an earlier run.
        String email = "user" + System.nanoTime() + "@studio.example", password = "a long password";
        // The Account tab must be open before its "My Account" tile can be found.
        click(app.root, "Account");
        View d = myAccount();
        type(d, "Email", email); type(d, "Password · 12–72 characters", password);
        click(d, "Create account");
        until(() -> find(d, "Sign out") != null);
        assertTrue(shows(d, email) && shows(d, "No keys linked yet"));
        type(d, "Add access key", "NOVA-TEST-KEY");
        click(d, "Add key to account");
        // An unknown key must be refused while the new account stays signed in.
        until(() -> shows(d, "This key was not accepted"));
        click(d, "Sign out");
        until(() -> find(d, "Continue with Google ↗") != null);
        click(d, "Continue with Google ↗");
        // Signing out brings back the external sign-in button, which must launch a browser intent
        // for the expected host.
        assertEquals("releases.example", started().getData().getHost());
        click(d, "Close");

        View again = myAccount();
        // Same email with a wrong password first, so the later success shows the password, not
        // just the email, is checked.
        type(again, "Email", email); type(again, "Password · 12–72 characters", "wrong password!");
        click(again, "Sign in");
        until(() -> shows(again, "Wrong email or password."));
        type(again, "Password · 12–72 characters", password);
        click(again, "Sign in");
        until(() -> find(again, "Sign out") != null);
        assertTrue(shows(again, email));
    }

    @Test public void plansListBothProductsAndCheckoutOpensItsAddress() throws Exception {
        click(app.root, "Account");
        AlertDialog plans = alertAfter(() -> click(app.root, "Plans & access"));
        View v = plans.getWindow().getDecorView();
        // A new install has Free access with an allowance of one import and one export.
        assertTrue(shows(v, "Current access: Free. Free allowance: 1 imports and 1 exports"));
        assertNotNull(find(v, "Android · Monthly · INR 199"));
        // Choosing a plan must launch an https intent to the checkout host.
        click(v, "PC + Android · Monthly · INR 299");
        Intent checkout = started();
        assertEquals("https", checkout.getData().getScheme());
        assertEquals("checkout.example", checkout.getData().getHost());
    }

    @Test public void checkForUpdatesShowsTheNewerReleaseAndDownloadsIt() throws Exception {
        click(app.root, "Account");
        AlertDialog release = alertAfter(() -> click(app.root, "Check for updates"));
        assertTrue(shadowOf(release).getMessage().toString().startsWith("Stand-in release"));
        // The positive button of the release dialog starts the download, which must be an .apk on
        // the release host.
        release.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent download = started();
        assertEquals("releases.example", download.getData().getHost());
        assertTrue(download.getData().getPath().endsWith(".apk"));
    }

    @Test public void parseRefusesOtherAppsUnsafeAddressesAndBadChecksums() throws Exception {
        JSONObject good = new JSONObject().put("package", "com.ralledor.studio").put("versionCode", 2)
                .put("apkUrl", "https://mirror.example/nova.apk").put("sha256", "ab".repeat(32));
        assertEquals(2, UpdateCenter.parse(good.toString()).getInt("versionCode"));
        // Each row names a field, a bad value for it, and the phrase the IOException message must
        // contain. A versionCode of 0 must be refused as a different app, like a foreign package.
        Object[][] bad = {{"package", "com.other.app", "different app"}, {"versionCode", 0, "different app"},
                {"apkUrl", "http://releases.example/nova.apk", "download address"},
                {"apkUrl", "https://evil.example/nova.apk", "download address"},
                {"apkUrl", "https://me@releases.example/nova.apk", "download address"},
                {"sha256", "ab".repeat(31) + "zz", "checksum"}};
        for (Object[] c : bad) {
            // Each case copies the good JSON and overrides one field. `fail` throws an
            // AssertionError, which this catch does not take, so a bad value that parses ends the
            // test.
            try { UpdateCenter.parse(new JSONObject(good.toString()).put((String) c[0], c[1]).toString()); fail(c[1].toString()); }
            catch (IOException refused) { assertTrue(refused.getMessage(), refused.getMessage().contains((String) c[2])); }
        }
    }

    @Test public void checkoutRefusesOtherProductsBlankPlansAndForeignAddresses() throws Exception {
        // An unknown product, a null plan and a blank plan ("  ") must each throw before any
        // request is made.
        for (String[] c : new String[][] {{"windows", "m"}, {"android", null}, {"combo", "  "}})
            assertThrows(IllegalArgumentException.class, () -> PlansPanel.checkoutRequest(c[0], c[1]));
        String[] url = {null};
        // "status" replies with one INR 1 plan. Every other action replies with `url[0]`, so each
        // loop pass can hand back a different checkout address.
        AuthClient.get(app).transport = (path, payload, token) -> payload.getString("action").equals("status")
                ? new JSONObject("{ok:true,plan:'Free',plans:[{id:'m',name:'Monthly',currency:'INR',price:'1'}]}")
                : new JSONObject().put("ok", true).put("url", url[0]);
        // The three addresses use plain http, a foreign host and user info before the host; each
        // must be refused.
        for (String address : new String[] {"http://checkout.example/p", "https://evil.example/p", "https://me@checkout.example/p"}) {
            url[0] = address;
            View v = alertAfter(() -> PlansPanel.show(app)).getWindow().getDecorView();
            // Counted before the click, so only a new toast ends the wait.
            int toasts = ShadowToast.shownToastCount();
            click(v, "Android · Monthly · INR 1");
            until(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("Invalid checkout address. Please contact support.", ShadowToast.getTextOfLatestToast());
        }
        // None of the refused addresses may have launched an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void checkAccessRunsNextOnlyWhenAllowed() throws Exception {
        // Paid only here, through a transport that lies among the tests.
        JSONObject[] reply = {new JSONObject("{ok:true,plan:'Pro',access:{allowed:true}}")};
        AuthClient.get(app).transport = (path, payload, token) -> {
            // A null reply throws IOException, which is how an unreachable server is played here.
            if (reply[0] == null) throw new IOException("Cannot reach the NOVA server.");
            return reply[0];
        };
        int[] ran = {0};
        app.checkAccess(() -> ran[0]++);
        // With access allowed, `next` runs exactly once.
        until(() -> ran[0] == 1);
        // The refusals are a denied plan, a failed reply and a transport error; each must show an
        // alert whose message is the given text.
        String[][] refusals = {{"{ok:true,plan:'Free',access:{allowed:false,message:'Activate a plan'}}", "Activate a plan"},
                {"{ok:false,error:'Sign in first'}", "Sign in first"}, {null, "Cannot reach the NOVA server."}};
        for (String[] r : refusals) {
            reply[0] = r[0] == null ? null : new JSONObject(r[0]);
            AlertDialog limit = alertAfter(() -> app.checkAccess(() -> ran[0]++));
            assertEquals(r[1], shadowOf(limit).getMessage().toString());
        }
        // Still 1: none of the refusals ran the callback.
        assertEquals(1, ran[0]);
    }
}
