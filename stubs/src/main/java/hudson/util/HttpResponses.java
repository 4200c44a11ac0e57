// Stand-in for Jenkins core's hudson.util.HttpResponses: the JSON envelopes the plugin answers with.
package hudson.util;

import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;

/** Ready-made responses. */
public final class HttpResponses {

    private HttpResponses() {}

    /** {@code {"status":"ok","data":…}}. */
    public static HttpResponse okJSON(JSONObject data) {
        JSONObject body = new JSONObject();
        body.put("status", "ok");
        body.put("data", data);
        return json(body);
    }

    /** {@code {"status":"error","message":…}}. */
    public static HttpResponse errorJSON(String message) {
        JSONObject body = new JSONObject();
        body.put("status", "error");
        body.put("message", message);
        return json(body);
    }

    private static HttpResponse json(JSONObject body) {
        return (req, rsp, node) -> {
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getWriter().write(body.toString());
        };
    }
}
