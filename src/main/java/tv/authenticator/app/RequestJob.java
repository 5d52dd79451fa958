package tv.authenticator.app;

import org.json.JSONObject;

/**
 * Runs an activity request, stores the JSON response on the job, then reposts
 * itself to the activity's handler to dispatch the response by request kind.
 */
public class RequestJob implements Runnable {
    public MainActivity activity;
    public int kind;
    public String verb;
    public String path;
    public String body;
    public JSONObject response;
    public boolean complete;

    @Override
    public void run() {
        MainActivity host = activity;
        // First pass performs the request; second pass handles the result.
        if (!complete) {
            response = host.request(path, body, verb);
            // Set before reposting so the handler's run takes the result branch instead of
            // repeating the request.
            complete = true;
            host.handler.postDelayed(this, 0L);
            return;
        }
        // Cleared before the drop check so a discarded result still releases the busy flag.
        host.requestBusy = false;
        // Results are ignored once the activity is destroyed or screen equals 8.
        if (host.isDestroyed() || host.screen == 8) return;
        JSONObject result = response; String sent = body; int type = kind;
        // Kinds 0, 1, 10 and 11 get the response with no 401 check.
        if (type == 0) host.response_checkSession(result, sent);
        else if (type == 1) host.response_submitLogin(result, sent);
        else if (type == 2) {
            // A missing _http defaults to 0, so only an explicit 401 sends the user back to login.
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_loadCodes(result, sent);
        } else if (type == 3) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_submitAdd(result, sent);
        } else if (type == 4) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_saveEdit(result, sent);
        } else if (type == 5) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_deletePending(result, sent);
        } else if (type == 6) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_setTheme(result, sent);
        } else if (type == 7) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_setDensity(result, sent);
        } else if (type == 8) {
            if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_setAnimationStyle(result, sent);
        } else if (type == 9) {
            // recent_auth_required is checked before the 401 test, so it wins when both apply.
            if (result.optString("error", "").equals("recent_auth_required")) host.renderVerification(); else if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_linkDevice(result, sent);
        } else if (type == 10) host.response_logout(result, sent);
        else if (type == 11) host.response_submitVerification(result, sent);
        else if (type == 12) {
            if (result.optString("error", "").equals("recent_auth_required")) host.renderVerification(); else if (result.optInt("_http", 0) == 401) host.renderLogin(0); else host.response_removeOtherDevices(result, sent);
        }
    }
}
