/*
 * Fetches the commerce status on the activity's io executor, then posts to the main handler to
 * build a scrolling dialog with the daily allowance and one button per Android or combo plan. A
 * plan button sends a checkout request on io and checks the returned URL's scheme, host and user
 * info. The URL is opened on the UI thread, and any failure becomes a toast. One flag shared by
 * the dialog's buttons blocks a second checkout while one is running, and limit offers this plan
 * screen from a message dialog.
 */
package com.ralledor.studio;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plan screen listing the Android and combo products returned by the
 * commerce status, with a checkout button for each.
 */
final class PlansPanel {
    /**
     * Builds the checkout body, e.g. ("combo", "p1") gives {"product":"combo","plan_id":"p1"}; any
     * other product, or a null or blank plan id, throws IllegalArgumentException with a
     * user-facing message.
     */
    static JSONObject checkoutRequest(String product, String planId) throws JSONException {
        if (!product.equals("android") && !product.equals("combo")) throw new IllegalArgumentException("Choose an Android plan");
        if (planId == null || planId.trim().isEmpty()) throw new IllegalArgumentException("This plan is unavailable. Refresh plans.");
        return new JSONObject().put("product", product).put("plan_id", planId);
    }

    /**
     * Network work runs on io and every view or dialog is built in a handler post, so this can be
     * called from the UI thread without blocking it.
     */
    static void show(MainActivity activity) {
        activity.io.execute(() -> {
            try {
                JSONObject status = AuthClient.get(activity).commerce("status", new JSONObject());
                activity.handler.post(() -> {
                    // The status call may finish after the user has left, so no UI is built for an
                    // activity that is finishing or destroyed.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    box.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
                    JSONObject access = status.optJSONObject("access");
                    // Without an access policy the summary falls back to 1 import, 1 export and a
                    // fixed timezone; a policy that lacks a key shows 0 or an empty string from
                    // optInt and optString instead.
                    JSONObject policy = access == null ? null : access.optJSONObject("policy");
                    String summary = "Current access: " + status.optString("plan")
                            + ". Free allowance: " + (policy == null ? 1 : policy.optInt("imports")) + " imports and "
                            + (policy == null ? 1 : policy.optInt("exports")) + " exports daily. Shared with your PC account. Reset at midnight "
                            + (policy == null ? "Asia/Kolkata" : policy.optString("timezone")) + ".";
                    box.addView(activity.text(summary, 14, 0xFFADBBB1));
                    // Shared by every plan button in this dialog, so only one checkout across all
                    // of them can be in flight at a time.
                    AtomicBoolean checkoutBusy = new AtomicBoolean();
                    String[] products = new String[] {"android", "combo"};
                    // Counts the plans that got a button; zero adds the fallback text below.
                    int shown = 0;
                    for (String product : products) {
                        // Combo plans are read from "combo_plans" and Android plans from "plans";
                        // a missing array skips that product.
                        JSONArray plans = status.optJSONArray(product.equals("combo") ? "combo_plans" : "plans");
                        if (plans == null) continue;
                        for (int i = 0; i < plans.length(); i++) {
                            JSONObject plan = plans.optJSONObject(i);
                            // Entries without an id are dropped, since checkoutRequest would
                            // reject their blank id.
                            if (plan == null || plan.optString("id").isEmpty()) continue;
                            shown++;
                            // Label example: a combo plan named Pro priced USD 9.99 reads "PC +
                            // Android · Pro · USD 9.99".
                            activity.action(box, (product.equals("combo") ? "PC + Android · " : "Android · ") + plan.optString("name") + " · " + plan.optString("currency") + " " + plan.optString("price"), true, () -> {
                                // compareAndSet claims the flag only when no checkout is running;
                                // a tap while busy just shows a toast.
                                if (!checkoutBusy.compareAndSet(false, true)) { activity.toast("Opening secure checkout…"); return; }
                                activity.io.execute(() -> {
                                    try {
                                        JSONObject response = AuthClient.get(activity).commerce("checkout", checkoutRequest(product, plan.optString("id")));
                                        Uri u = Uri.parse(response.getString("url"));
                                        // Only an https URL at the one accepted host and with no
                                        // user-info part is opened; anything else throws and
                                        // reaches the toast branch like a network error.
                                        if (!"https".equals(u.getScheme()) || !"checkout.example".equals(u.getHost()) || u.getUserInfo() != null)
                                            throw new IllegalStateException("Invalid checkout address. Please contact support.");
                                        activity.handler.post(() -> {
                                            if (activity.isFinishing() || activity.isDestroyed()) return;
                                            activity.openWebsite(u);
                                        });
                                    } catch (Exception failure) {
                                        // The failure message is shown on the UI thread, again
                                        // skipped if the activity is going away.
                                        activity.handler.post(() -> {
                                            if (activity.isFinishing() || activity.isDestroyed()) return;
                                            activity.toast(failure.getMessage());
                                        });
                                    } finally {
                                        // Cleared whether the checkout succeeded or failed, so the
                                        // buttons work again once the browser opens or an error is
                                        // shown.
                                        checkoutBusy.set(false);
                                    }
                                });
                            });
                        }
                    }
                    if (shown == 0) box.addView(activity.text("No plans are available right now. Please try again later or contact support.", 14, 0xFFADBBB1));
                    activity.action(box, "Refresh access after payment", true, () -> activity.checkAccess(null));
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(box);
                    new AlertDialog.Builder(activity)
                        .setTitle("NOVA plans & access")
                        .setView(scroll)
                        .setPositiveButton("Done", null)
                        .show();
                });
            } catch (Exception e) {
                // A failed status fetch shows its exception message with a way to the account
                // screen instead of the plan list.
                activity.handler.post(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                        .setTitle("Activate your plan")
                        .setMessage(e.getMessage())
                        .setPositiveButton("My Account", (dialog, which) -> AccountPanel.show(activity))
                        .setNegativeButton("Close", null)
                        .show();
                });
            }
        });
    }

    /**
     * Builds the dialog directly rather than through the handler, so the caller must already be on
     * the UI thread.
     */
    static void limit(MainActivity activity, String message) {
        new AlertDialog.Builder(activity)
            .setTitle("Activate your plan")
            .setMessage(message)
            .setPositiveButton("View plans", (dialog, which) -> show(activity))
            .setNegativeButton("Close", null)
            .show();
    }
}
