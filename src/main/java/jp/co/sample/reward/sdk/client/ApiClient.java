package jp.co.sample.reward.sdk.client;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.a.a.a.h.callback.CompletionCallback;
import jp.co.a.a.a.h.callback.StatusCallback;
import jp.co.sample.reward.sdk.core.RewardState;
import jp.co.sample.reward.sdk.net.http.ApiRequest;

/**
 * Syncs with the reward host. Syncs run one at a time on a worker thread, and so do their
 * callbacks: the status listener hears of the user and of each unclaimed achievement the host
 * lists, then onComplete runs (which may send queued events); a failed sync gives onStatus with
 * 400 for a rejected app code, -1 for anything else.
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static ApiClient getInstance() {
        return instance;
    }

    private ApiClient() {
    }

    /**
     * isCallEvent marks the sync that starts a session.
     */
    public void request(final boolean isCallEvent, final CompletionCallback onOk, final StatusCallback onStatus) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String body = ApiRequest.post("/api/sync", "event=" + (isCallEvent ? 1 : 0));
                try {
                    if (body != null && !body.isEmpty()) {
                        JSONObject answer = new JSONObject(body);
                        RewardState.StatusListener listener = RewardState.getInstance().getStatusListener();
                        if (listener != null) {
                            listener.onUserUpdated(answer.getJSONObject("user"));
                            JSONArray unclaimed = answer.getJSONArray("unclaimed");
                            for (int i = 0; i < unclaimed.length(); i++) {
                                listener.onUnclaimedAchievement(unclaimed.getJSONObject(i));
                            }
                        }
                        if (onOk != null) {
                            onOk.onComplete();
                        }
                        return;
                    }
                }
                catch (JSONException e) {
                    Log.w("SampleBonusKit", "Sync answer is wrong");
                    body = null;
                }
                if (onStatus != null) {
                    onStatus.onStatus(body == null ? -1 : HttpURLConnection.HTTP_BAD_REQUEST);
                }
            }
        });
    }

    /**
     * Leaving the portal (active false) syncs, so what happened there reaches the app.
     */
    public void setActive(boolean active, CompletionCallback onOk, StatusCallback onStatus) {
        if (!active) {
            request(false, onOk, onStatus);
        }
    }
}
