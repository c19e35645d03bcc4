/*
 * Fetches the driver's goal offers on a background executor and shows them as dialogs on the main
 * thread. check keeps only pending participations whose goal is active and unexpired. An automatic
 * check offers at most one of them, and only one that is unviewed and not yet shown by this
 * instance. A manual check lists all of them, or says there are none. offer shows one goal's
 * details with three answers, and decide posts the chosen answer back on the executor. It then
 * shows a toast on success or the error message on failure.
 */
package br.com.zenneren.car;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/** Ofertas de meta que o motorista aceita, recusa ou deixa para depois. */
public final class GoalInbox {
    private final Activity activity;
    private final ExecutorService io;
    /**
     * Results from io are posted through this main-thread handler because dialogs and toasts must
     * be created on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the ids offered by this instance, in memory only. It is touched only on the main
     * thread, from posted callbacks and dialog clicks.
     */
    private final Set<String> shown = new HashSet<>();

    public GoalInbox(Activity activity, ExecutorService io) {
        this.activity = activity;
        this.io = io;
    }

    /**
     * The token is sent as p_token on each call; manual is true when the driver asked for the
     * list.
     */
    public void check(String token, boolean manual) {
        io.execute(() -> {
            try {
                org.json.JSONArray items = Api.call("driver_goal_inbox",
                        Api.obj("p_token", token)).optJSONArray("items");
                ui.post(() -> {
                // Nothing is shown if the activity is finishing or the reply has no items array.
                if (activity.isFinishing() || items == null) return;
                try {
                    org.json.JSONArray pending = new org.json.JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        org.json.JSONObject item = items.getJSONObject(i);
                        org.json.JSONObject goal = item.getJSONObject("goal");
                        // Expiry is parsed by ServerTime.millis and compared with the device
                        // clock. An item missing goal or expires_at throws, and the catch below
                        // then drops the whole reply.
                        if ("pending".equals(item.optString("status"))
                                && "active".equals(goal.optString("status"))
                                && ServerTime.millis(goal.getString("expires_at"))
                                > System.currentTimeMillis()) {
                            pending.put(item);
                        }
                    }
                    if (!manual) {
                        for (int i = 0; i < pending.length(); i++) {
                            org.json.JSONObject candidate = pending.getJSONObject(i);
                            // With pending [A viewed, B unviewed, C unviewed], B is offered and
                            // the loop returns; C waits for a later check.
                            if (candidate.isNull("viewed_at")
                                    && !shown.contains(candidate.optString("id"))) {
                                offer(token, candidate);
                                return;
                            }
                        }
                        // With no candidate, an automatic check shows nothing.
                        return;
                    }

                    String[] titles = new String[pending.length()];
                    for (int i = 0; i < titles.length; i++) {
                        // The list prefers name over title, while offer prefers title over name.
                        titles[i] = pending.getJSONObject(i).getJSONObject("goal")
                                .optString("name", pending.getJSONObject(i).getJSONObject("goal")
                                        .optString("title", "Meta"));
                    }
                    if (titles.length == 0) {
                        new AlertDialog.Builder(activity)
                                .setMessage("Nenhuma nova meta. Consulte o histórico no portal do motorista.")
                                .setPositiveButton("OK", null)
                                .show();
                        return;
                    }
                    new AlertDialog.Builder(activity)
                            .setTitle("Metas disponíveis")
                            .setItems(titles, (dialog, which) -> {
                                // which indexes titles, which follow pending's order.
                                try { offer(token, pending.getJSONObject(which)); }
                                catch (org.json.JSONException ignored) {}
                            })
                            .show();
                } catch (Exception ignored) {}
            });
            } catch (Exception ignored) {}
        });
    }

    private void offer(String token, org.json.JSONObject participation) {
        try {
        String id = participation.getString("id");
        // The id is recorded before the dialog, so a later automatic check will not offer it again
        // even if the dialog is dismissed.
        shown.add(id);
        org.json.JSONObject goal = participation.getJSONObject("goal");
        String message = goal.optString("title", goal.optString("name", "Meta"))
                + "\n\n" + goal.optString("description")
                + "\nHoras: " + goal.optString("required_valid_hours")
                + "\nBônus: R$ " + goal.optString("bonus_amount")
                + "\nExpira: " + goal.optString("expires_at")
                + "\n\nEste APK não produz horas remuneradas.";
        // Each button sends "accept", "decline" or "later"; dismissing the dialog sends nothing.
        new AlertDialog.Builder(activity).setTitle("Nova meta ofertada").setMessage(message)
                .setPositiveButton("Aceitar", (d, w) -> decide(token, id, "accept"))
                .setNegativeButton("Recusar", (d, w) -> decide(token, id, "decline"))
                .setNeutralButton("Analisar depois", (d, w) -> decide(token, id, "later"))
                .show();
        } catch (Exception ignored) {}
    }

    private void decide(String token, String participation, String decision) {
        io.execute(() -> {
            try {
                Api.call("driver_goal_decision", Api.obj("p_token", token,
                        "p_participation", participation, "p_decision", decision));
                ui.post(() -> Toast.makeText(activity, "Resposta registrada no portal.",
                        Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                // Shows the IOException text from Api: the server's message, or the status text.
                ui.post(() -> { if (!activity.isFinishing()) new AlertDialog.Builder(activity).setMessage(e.getMessage())
                        .setPositiveButton("OK", null).show(); });
            }
        });
    }
}
