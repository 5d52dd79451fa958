/*
 * Runs a request in two passes of the same object. The caller fills in the activity, kind, verb,
 * path and body with complete still false. The first pass calls activity.request and keeps the
 * JSON result. The second pass, posted to activity.handler, clears requestBusy and hands the
 * response to the response_ method that matches kind.
 */
package tv.authenticator.app;

import org.json.JSONObject;

/**
 * Runs an activity request, stores the JSON response on the job, then reposts
 * itself to the activity's handler to dispatch the response by request kind.
 */
public class RequestJob implements Runnable {
    public MainActivity activity;
    /**
     * Only values 0 to 12 reach a response method. Any other value just clears requestBusy.
     */
    public int kind;
    public String verb;
    public String path;
    public String body;
    public JSONObject response;
    public boolean complete;

    @Override
    public void run() {
        // First pass performs the request; second pass handles the result.
        if (!complete) {
            response = activity.request(path, body, verb);
            // Set before posting, so the reposted run dispatches the stored response instead of
            // requesting again.
            complete = true;
            activity.handler.postDelayed(this, 0L);
            return;
        }
        activity.requestBusy = false;
        // requestBusy is already cleared, so a skipped dispatch still frees the next request.
        if (activity.isDestroyed() || activity.screen == 8) return;
        // Kinds 0, 1, 10 and 11 skip the 401 check and always reach their response method.
        if (kind == 0) activity.response_checkSession(response, body);
        else if (kind == 1) activity.response_submitLogin(response, body);
        else if (kind == 2) {
            // A missing "_http" reads as 0, so the response method runs. Only 401 sends the user
            // to login.
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_loadCodes(response, body);
        } else if (kind == 3) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_submitAdd(response, body);
        } else if (kind == 4) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_saveEdit(response, body);
        } else if (kind == 5) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_deletePending(response, body);
        } else if (kind == 6) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_setTheme(response, body);
        } else if (kind == 7) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_setDensity(response, body);
        } else if (kind == 8) {
            if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_setAnimationStyle(response, body);
        } else if (kind == 9) {
            // "recent_auth_required" is tested before 401, so it wins when both are present.
            if (response.optString("error", "").equals("recent_auth_required")) activity.renderVerification(); else if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_linkDevice(response, body);
        } else if (kind == 10) activity.response_logout(response, body);
        else if (kind == 11) activity.response_submitVerification(response, body);
        else if (kind == 12) {
            if (response.optString("error", "").equals("recent_auth_required")) activity.renderVerification(); else if (response.optInt("_http", 0) == 401) activity.renderLogin(0); else activity.response_removeOtherDevices(response, body);
        }
    }
}
