/*
 * Client for one JSON endpoint where every request is apiUrl plus an action=... query, sent with
 * JSON Accept, the current language and, when a token is set, a bearer Authorization header. open
 * builds the connection, query/get/post send it, and read drains and parses the reply, throwing
 * ApiException unless the HTTP status is below 400 and the JSON has success=true. bytes fetches a
 * raw binary body capped at 2 MiB. The URL and token are fixed at construction.
 */
package fr.ixtedor.contacts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class Api {

    /**
     * code is the HTTP status; body is the parsed JSON reply, or null when the reply was not JSON.
     */
    public static final class ApiException extends Exception {
        public final int code;
        public final JSONObject body;
        ApiException(int code, String message, JSONObject body) {
            super(message); this.code = code; this.body = body;
        }
        /**
         * 413, 415 and 422 mean the server rejected the content itself, so sending the same file
         * again would fail the same way.
         */
        public boolean permanentForFile() {
            return code == 413 || code == 415 || code == 422;
        }
    }

    private final String apiUrl;
    private final String token;

    public Api(Prefs p) { this(p.apiUrl(), p.token()); }

    public Api(String apiUrl, String token) {
        this.apiUrl = apiUrl;
        this.token  = token;
    }

    /**
     * query must already be URL-encoded (see enc); GETs use a 45 s read timeout and posts use 300
     * s, while connecting always times out after 20 s.
     */
    private HttpURLConnection open(String method, String query, int readTimeoutMs) throws IOException {
        URL url = new URL(apiUrl + "?" + query);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(readTimeoutMs);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Accept-Language", S.lang());
        c.setRequestProperty("User-Agent", "IxtedorContacts-Android/" + Updates.INSTALLED);
        if (token != null && !token.isEmpty())
            c.setRequestProperty("Authorization", "Bearer " + token);
        return c;
    }

    private JSONObject read(HttpURLConnection c) throws IOException, ApiException {
        int code = c.getResponseCode();
        // For statuses of 400 and above the body is on the error stream, which can be null when
        // there is none, so text then stays "".
        InputStream raw = code >= 400 ? c.getErrorStream() : c.getInputStream();
        String text = "";
        // The stream and connection are released even when reading the body fails midway.
        try {
            if (raw != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = raw.read(buf)) > 0) bo.write(buf, 0, n);
                text = bo.toString("UTF-8");
            }
        } finally {
            if (raw != null) raw.close();
            c.disconnect();
        }

        JSONObject json = null;
        // A body that is not a JSON object, such as an HTML error page or "", leaves json null.
        try { json = new JSONObject(text); } catch (Exception ignored) {}

        // Every response reaches Trial.onResponse before any error check, together with whether a
        // token was sent.
        Trial.onResponse(code, json, token != null && !token.isEmpty());

        // A 401 with a JSON body skips this and falls to the general rule below, which uses the
        // server's own message.
        if (code == 401 && json == null)
            throw new ApiException(401, S.t(R.string.s_acces_refuse_par_le_serveur), null);

        if (json == null)
            throw new ApiException(code,
                S.t(R.string.s_reponse_inattendue_du_serveur_http) + code + ")", null);

        // Even an HTTP 200 fails when "success" is missing or false; without a "message" the text
        // is the HTTP-error string plus the code.
        if (code >= 400 || !json.optBoolean("success", false))
            throw new ApiException(code,
                    json.optString("message", S.t(R.string.s_erreur_http) + code), json);
        S.warn(json);
        return json;
    }

    public JSONObject query(String action, String qs) throws IOException, ApiException {
        // The extra query goes after "&" only when non-empty, e.g. query("list", "page=2")
        // requests apiUrl?action=list&page=2.
        return read(open("GET", "action=" + action
                + ((qs == null || qs.isEmpty()) ? "" : "&" + qs), 45000));
    }

    public JSONObject get(String action) throws IOException, ApiException {
        return query(action, null);
    }

    public JSONObject post(String action, JSONObject body) throws IOException, ApiException {
        HttpURLConnection c = open("POST", "action=" + action, 300000);
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        c.setDoOutput(true);
        // A fixed length sends Content-Length and streams the body without buffering it inside the
        // connection.
        c.setFixedLengthStreamingMode(data.length);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        OutputStream os = c.getOutputStream();
        os.write(data);
        os.close();
        return read(c);
    }

    public byte[] bytes(String action, String qs) throws IOException, ApiException {
        HttpURLConnection c = open("GET", "action=" + action
            + ((qs == null || qs.isEmpty()) ? "" : "&" + qs), 45000);
        if (c.getResponseCode() != 200) {
            // read consumes the error body and normally throws with the server's message; only if
            // it returns is the generic HTTP error below thrown.
            read(c);
            throw new ApiException(c.getResponseCode(),
                    S.t(R.string.s_erreur_http) + c.getResponseCode(), null);
        }
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        try {
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                // The limit is 2 × 1024 × 1024 = 2,097,152 bytes; once passed, the stream and
                // connection close as the exception leaves, as they do when a read fails.
                if (bo.size() > 2 * 1024 * 1024) throw new IOException(S.t(R.string.s_photo_trop_lourde));
            }
        } finally { in.close(); c.disconnect(); }
        return bo.toByteArray();
    }

    /**
     * Form-encodes for a query string (a space becomes "+"), and null encodes as "".
     */
    public static String enc(String v) {
        try { return URLEncoder.encode(v == null ? "" : v, "UTF-8"); }
        catch (Exception e) { return ""; }
    }

    public interface Progress { void onBytes(long bytes); }

    public interface Cancel { boolean cancelled(); }

    public JSONObject ping() throws IOException, ApiException { return get("ping"); }

    public JSONObject pair(String code, String device) throws IOException, ApiException {
        JSONObject body = new JSONObject();
        // Exceptions from put are swallowed, so the body holds whatever keys were added.
        try { body.put("code", code); body.put("device", device); } catch (Exception ignored) {}
        return post("pair", body);
    }
}
