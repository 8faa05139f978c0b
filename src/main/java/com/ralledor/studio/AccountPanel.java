/*
 * Builds a full-screen account dialog that sends sign-in, registration, key linking, activation,
 * refresh and sign-out requests on the activity's io executor, then redraws its content on the
 * activity's handler. request() merges the call's data with the device identity, posts it with the
 * stored token, and keeps the vault and AuthClient in step. run() wraps request() with the busy
 * flag and status text, and render() picks the signed-out form or the profile view from profile.
 * Browser sign-in goes through google() and poll(), which repeat a "poll" request every 2.5
 * seconds until the server stops reporting pending or ten minutes pass.
 */
package com.ralledor.studio;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Account dialog for signing in and managing subscription keys. */
final class AccountPanel {
	final MainActivity activity;
	final AuthClient.Transport transport = new AuthClient.HttpTransport();
	final AuthClient.Store vault;
	final Dialog dialog;
	final LinearLayout content;
	final TextView status;
	/**
	 * Last response that held an "account" object; null means signed out, and render() then shows
	 * the sign-in form.
	 */
	JSONObject profile;
	/**
	 * busy lets one request chain run at a time; closed is set on dismiss so results arriving
	 * afterwards leave the views alone.
	 */
	boolean busy = false, closed = false;

	AccountPanel(MainActivity owner) {
		this.activity = owner;
		vault = new AuthClient.Vault(owner, "nova-account");
		dialog = new Dialog(owner);
		LinearLayout root = new LinearLayout(owner);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(owner.dp(20), owner.dp(20), owner.dp(20), owner.dp(16));
		root.setBackgroundColor(MainActivity.BG);
		root.addView(owner.heading("My Account", 28));
		root.addView(owner.text("ACME ID · Your keys and subscriptions", 13, owner.muted));
		ScrollView scroll = new ScrollView(owner);
		content = new LinearLayout(owner);
		content.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(content);
		// Height 0 with weight 1 gives the scroll area all the space left between the heading and
		// the status line and Close button.
		root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
		status = owner.text("", 13, MainActivity.LIME);
		root.addView(status);
		owner.action(root, "Close", false, dialog::dismiss);
		dialog.setContentView(root);
		// Any dismissal marks the panel closed and asks the activity to recheck access with null.
		dialog.setOnDismissListener(d -> {
			closed = true;
			activity.checkAccess(null);
		});
		dialog.show();
		// Sized after show().
		dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
		render();
		// Initial profile load uses clearInvalid false, so a failure such as having no stored
		// token shows the sign-in hint rather than the server's error text.
		run("me", new JSONObject(), false);
	}

	/**
	 * Refuses to open while StudioService.busy is set, so the account cannot change during a
	 * running job.
	 */
	static void show(MainActivity owner) {
		if (StudioService.busy) owner.toast("Finish the current job before changing accounts");
		else new AccountPanel(owner);
	}

	JSONObject request(String action, JSONObject data) throws Exception {
		// Copies data through its JSON text so the caller's object is not changed; identity keys
		// then overwrite same-named keys, and "action" is written last.
		JSONObject payload = new JSONObject(data.toString());
		JSONObject identity = AuthClient.identity(activity);
		for (Iterator<String> keys = identity.keys(); keys.hasNext();) {
			String key = keys.next(); payload.put(key, identity.get(key));
		}
		payload.put("action", action);
		JSONObject response = transport.post("/api/account.php", payload, vault.read());
		// A response without ok true becomes an IOException carrying AuthClient's error text; any
		// returned token replaces the stored one, so each call can refresh the session.
		if (!response.optBoolean("ok")) throw new IOException(AuthClient.error(response));
		String token = response.optString("account_token", "");
		if (!token.isEmpty()) vault.write(token);
		if (action.equals("activate")) AuthClient.get(activity).acceptAccountLicense(response);
		// Local token and AuthClient state are cleared only after the server has accepted the
		// logout.
		if (action.equals("logout")) {
			vault.clear();
			AuthClient.get(activity).logout();
		}
		return response;
	}

	/**
	 * clearInvalid picks the failure message: true shows the server's error, false shows a generic
	 * sign-in prompt.
	 */
	void run(String action, JSONObject data, boolean clearInvalid) {
		if (busy) return;
		busy = true; enable(content, false); status.setText("Connecting…");
		activity.io.execute(() -> {
			try {
				JSONObject response = request(action, data);
				// After activation the response is replaced by a fresh "me" result so render()
				// shows the updated subscription state.
				if (action.equals("activate")) response = request("me", new JSONObject());
				if (response.has("account")) AuthClient.get(activity).verifyAccount();
				JSONObject result = response;
				activity.handler.post(() -> { busy = false; if (!closed) {
					// Logout drops the profile and redraws the activity; other responses without
					// "account" keep the current profile.
					if (action.equals("logout")) { profile = null; activity.draw(); }
					else if (result.has("account")) profile = result;
					render();
					status.setText(action.equals("activate")
						? "Subscription active. Close My Account to start editing."
						: action.equals("link") ? "Key added. Activate it when you’re ready." : "");
					if (action.equals("activate")) activity.draw();
				}});
			} catch (Exception error) { activity.handler.post(() -> {
				busy = false; if (closed) return; enable(content, true);
				status.setText(clearInvalid ? error.getMessage()
					: "Sign in or create an account. Key activation is also available on the welcome screen.");
			}); }
		});
	}

	void enable(LinearLayout group, boolean on) {
		// Recurses into nested LinearLayouts such as subscription cards, so their buttons are
		// toggled too.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i); child.setEnabled(on);
			if (child instanceof LinearLayout) enable((LinearLayout) child, on);
		}
	}
	EditText field(String hint, boolean secret) {
		EditText input = new EditText(activity); input.setSingleLine(true);
		input.setTextColor(Color.WHITE); input.setHintTextColor(activity.muted);
		input.setTextSize(16); input.setHint(hint);
		input.setInputType(InputType.TYPE_CLASS_TEXT | (secret ? InputType.TYPE_TEXT_VARIATION_PASSWORD
			: InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
		// Fields are rebuilt on every render(), so the view system does not save and restore their
		// text.
		input.setSaveEnabled(false);
		content.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(58)));
		return input;
	}
	/**
	 * Takes alternating key and value strings: "a","1","b","2" gives {"a":"1","b":"2"}, and a
	 * repeated key keeps its last value.
	 */
	JSONObject data(String... values) {
		JSONObject result = new JSONObject();
		try { for (int i = 0; i < values.length; i += 2) result.put(values[i], values[i + 1]); }
		catch (JSONException ignored) {}
		return result;
	}
	void render() {
		content.removeAllViews();
		if (profile == null) {
			activity.gap(content, 18);
			EditText email = field("Email", false), password = field("Password · 12–72 characters", true);
			activity.action(content, "Sign in", true, () -> run("login", data("email", email.getText().toString(),
				"password", password.getText().toString()), true));
			activity.action(content, "Create account", false, () -> run("register", data("email", email.getText().toString(),
				"password", password.getText().toString()), true));
			activity.action(content, "Continue with Google ↗", false, this::google);
			content.addView(activity.text("Forgot your password? Contact ACME support. Creating an account does not activate a paid subscription.", 13, activity.muted));
			return;
		}
		JSONObject account = profile.optJSONObject("account");
		content.addView(activity.heading(account.optString("email"), 20));
		content.addView(activity.text(account.optBoolean("google_connected") ? "Signed in with Google" : "Email account", 13, activity.muted));
		JSONArray subscriptions = profile.optJSONArray("subscriptions");
		if (subscriptions == null || subscriptions.length() == 0) content.addView(activity.text("No keys linked yet. Add an Android Studio key below.", 15, activity.muted));
		// The null check sits in the loop condition so a missing array skips the loop; null items
		// are skipped inside.
		for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
			JSONObject item = subscriptions.optJSONObject(i); if (item == null) continue;
			LinearLayout card = activity.card(content); String state = item.optString("state");
			card.addView(activity.heading(item.optString("product").equals("android") ? "Android Studio" : "Windows Studio", 20));
			card.addView(activity.text(item.optString("plan") + " · " + state, 15, MainActivity.LIME));
			// With expires_at null, a positive duration_seconds such as 2592000 shows "Timer
			// starts on activation", while zero or absent shows "Lifetime".
			card.addView(activity.text("Activated: " + (item.isNull("activated_at") ? "Not yet" : item.optString("activated_at") + " UTC")
				+ "\nExpires: " + (item.isNull("expires_at") ? (item.optLong("duration_seconds") > 0 ? "Timer starts on activation" : "Lifetime") : item.optString("expires_at") + " UTC")
				+ "\nDevices: " + item.optInt("devices_used") + " / " + item.optInt("max_devices"), 13, activity.muted));
			// Only Android keys that are neither expired nor revoked get a button; its label
			// depends on whether the key is "not activated".
			if (item.optString("product").equals("android") && !state.equals("expired") && !state.equals("revoked"))
				activity.action(card, state.equals("not activated") ? "Activate on this phone" : "Use on this phone", true,
					() -> run("activate", data("license_id", item.optString("id")), true));
		}
		EditText key = field("Add access key", true);
		// The field is emptied before sending, so the key text does not stay on screen.
		activity.action(content, "Add key to account", true, () -> { String value = key.getText().toString();
			key.setText(""); run("link", data("license_key", value), true); });
		content.addView(activity.text("Adding a key does not start its timer. First successful activation starts your subscription. Windows and Android have separate keys.", 13, activity.muted));
		activity.action(content, "Refresh subscriptions", false, () -> run("me", new JSONObject(), true));
		activity.action(content, "Sign out", false, () -> run("logout", new JSONObject(), true));
	}
	/**
	 * Sends "start", opens the returned url in the browser, then polls with the whole start
	 * response as request data until a deadline of 10 * 60 * 1000 = 600000 ms after the browser
	 * opens.
	 */
	void google() { if (busy) return; busy = true; enable(content, false); status.setText("Opening Google sign-in…");
		activity.io.execute(() -> { try { JSONObject started = request("start", new JSONObject());
			activity.handler.post(() -> { if (closed) return; activity.openWebsite(Uri.parse(started.optString("url")));
				status.setText("Finish sign-in in your browser, then return here."); poll(started, System.currentTimeMillis() + 10 * 60 * 1000); }); }
			catch (Exception error) { activity.handler.post(() -> { busy = false; enable(content, true); status.setText(error.getMessage()); }); } }); }
	/**
	 * Each round waits 2500 ms on the handler, checks closed and the deadline, then sends "poll"
	 * on the io executor; busy stays true across rounds, so other actions stay blocked until
	 * sign-in ends.
	 */
	void poll(JSONObject session, long expires) { activity.handler.postDelayed(() -> {
		if (closed) return; if (System.currentTimeMillis() > expires) { busy = false; enable(content, true); status.setText("Sign-in expired. Try again."); return; }
		activity.io.execute(() -> { try { JSONObject result = request("poll", session);
			// A pending result schedules another round; any other successful result becomes the
			// profile.
			activity.handler.post(() -> { if (closed) return; if (result.optBoolean("pending")) poll(session, expires);
				else { busy = false; profile = result; render(); status.setText("Signed in with Google."); } }); }
			catch (Exception error) { activity.handler.post(() -> { busy = false; if (!closed) { enable(content, true); status.setText(error.getMessage()); } }); } });
	}, 2500); }
}
