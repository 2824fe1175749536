/*
 * Stand-in for the app's outside server, for the tests and the README's start example. Own code
 * written from the app's calls (protocol: actions pair, ping, list, photo, import_contacts,
 * save_contact, delete_contact, favorite, version, versions, plus the APK file). State lives in
 * memory and starts from stubs/seed.json; every answer is computed from that state.
 */
package fr.ixtedor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serveur de remplacement (HTTP local) : état en mémoire, chargé depuis stubs/seed.json. */
public final class ContactsServer {
    private static final String API = "/contacts/api_mobile_contacts.php";
    private static final long DAY = 86400L;
    private static final String[] FIELDS = {"first_name", "last_name", "company", "job_title", "phone",
            "email", "website", "address", "notes"};
    private static final Set<String> DATA = Set.of("list", "photo", "import_contacts", "save_contact",
            "delete_contact", "favorite");
    private static final Set<String> ACTIONS = Set.of("pair", "ping", "version", "versions", "list", "photo",
            "import_contacts", "save_contact", "delete_contact", "favorite");

    private static final class Account {
        long id, created, partner, household;
        String name;
        final List<String> codes = new ArrayList<>();
    }

    private static final class Group {
        long id, owner;
        String name, color, visibility;
    }

    private static final class Contact {
        long id, owner;
        JSONObject f;          // champs, custom_fields, group_id (0 = aucun), is_favorite, visibility
        byte[] photo;
        String photoV, updated;
    }

    /** Réponse d'erreur : code HTTP et message français. */
    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private final HttpServer http;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Group> groups = new TreeMap<>();
    private final Map<Long, Contact> contacts = new TreeMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final List<JSONObject> versions = new ArrayList<>();
    private String latest;
    private long nextId = 1000, photoSeq;
    private boolean apkAsText;

    private ContactsServer(String seedPath, int port) throws IOException, JSONException {
        load(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8)));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/contacts/", this::handle);
        http.start();
    }

    /** Démarre sur un port libre avec stubs/seed.json (chemin relatif au répertoire courant). */
    public static ContactsServer start() { return start("stubs/seed.json"); }

    public static ContactsServer start(String seedPath) { return start(seedPath, 0); }

    private static ContactsServer start(String seedPath, int port) {
        try { return new ContactsServer(seedPath, port); }
        catch (IOException | JSONException e) { throw new IllegalStateException(e); }
    }

    /** Lancement manuel : port en argument (8080 par défaut), affiche l'URL de l'API. */
    public static void main(String[] args) {
        ContactsServer s = start("stubs/seed.json", args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    public String url() { return root() + API; }

    private String root() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** Version la plus récente annoncée par version/versions (ajoutée à l'historique si nouvelle). */
    public synchronized void setLatestVersion(String v) {
        try {
            if (findVersion(v) == null)
                versions.add(0, new JSONObject().put("version", v).put("date", LocalDate.now().toString())
                        .put("notes", "Version " + v + "."));
            latest = v;
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /** Copies des contacts propres du compte, tels que la liste les montre à leur propriétaire. */
    public synchronized List<JSONObject> ownContacts(String accountName) {
        Account a = accountNamed(accountName);
        List<JSONObject> out = new ArrayList<>();
        try { for (Contact c : contacts.values()) if (c.owner == a.id) out.add(render(c, a)); }
        catch (JSONException e) { throw new IllegalStateException(e); }
        return out;
    }

    /** Octets JPEG de la photo du contact, null sans photo. */
    public synchronized byte[] photo(long contactId) {
        Contact c = contacts.get(contactId);
        return c == null || c.photo == null ? null : c.photo.clone();
    }

    /** Un code d'appairage non utilisé du compte (en crée un quand tous ont servi). */
    public synchronized String code(String accountName) {
        Account a = accountNamed(accountName);
        if (a.codes.isEmpty()) {
            String code = randomCode();
            for (Account x : accounts.values()) if (x.codes.contains(code)) return code(accountName);
            a.codes.add(code);
        }
        return a.codes.get(0);
    }

    /** true : l'URL de l'APK répond une page HTML au lieu d'un APK. */
    public synchronized void serveApkAsText(boolean asText) { apkAsText = asText; }

    // --- Chargement ---

    private void load(JSONObject seed) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray arr = seed.getJSONArray("versions");
        for (int i = 0; i < arr.length(); i++) versions.add(arr.getJSONObject(i));
        latest = versions.get(0).getString("version");
        arr = seed.getJSONArray("accounts");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Account a = new Account();
            a.id = o.getLong("id");
            a.name = o.getString("name");
            a.created = now - o.optLong("created_days_ago", 0) * DAY;
            a.partner = o.optLong("partner", 0);
            JSONArray codes = o.optJSONArray("codes");
            for (int j = 0; codes != null && j < codes.length(); j++) a.codes.add(codes.getString(j));
            accounts.put(a.id, a);
        }
        arr = seed.optJSONArray("households");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONArray m = arr.getJSONObject(i).getJSONArray("members");
            for (int j = 0; j < m.length(); j++) accounts.get(m.getLong(j)).household = arr.getJSONObject(i).getLong("id");
        }
        arr = seed.getJSONArray("groups");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Group g = new Group();
            g.id = o.getLong("id");
            g.owner = o.getLong("owner");
            g.name = o.getString("name");
            g.color = o.optString("color", "#14b8a6");
            g.visibility = o.optString("visibility", "private");
            groups.put(g.id, g);
        }
        arr = seed.getJSONArray("contacts");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Contact c = new Contact();
            c.id = o.getLong("id");
            c.owner = o.getLong("owner");
            c.f = blank();
            fill(c.f, o, accounts.get(c.owner));
            c.updated = o.optString("updated_at", now());
            if (!str(o, "photo").isEmpty()) setPhoto(c, Base64.getMimeDecoder().decode(str(o, "photo")));
            contacts.put(c.id, c);
            nextId = Math.max(nextId, c.id + 1);
        }
        for (long g : groups.keySet()) nextId = Math.max(nextId, g + 1);
    }

    // --- HTTP ---

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (API.equals(path)) api(ex);
            else if (path.startsWith("/contacts/app-") && path.endsWith(".apk")
                    && findVersion(path.substring(14, path.length() - 4)) != null) apk(ex, path.substring(14, path.length() - 4));
            else send(ex, 404, error("Ressource introuvable."));
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain; charset=utf-8", ("Erreur interne : " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String action = q.getOrDefault("action", "");
        if (!ACTIONS.contains(action)) { send(ex, 400, error("Action inconnue.")); return; }
        if (action.equals("version")) { send(ex, 200, ok().put("app", app())); return; }
        if (action.equals("versions")) { send(ex, 200, ok().put("versions", history())); return; }
        if (action.equals("pair")) {
            try { send(ex, 200, pair(body(ex))); }
            catch (Fail f) { send(ex, f.code, error(f.getMessage())); }
            return;
        }
        String auth = Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization")).orElse("");
        Long id = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (id == null) { send(ex, 401, error("Jeton inconnu ou révoqué.")); return; }
        Account a = accounts.get(id);
        JSONObject trial = trial(a);
        try {
            if (DATA.contains(action) && trial.getBoolean("expired"))
                throw new Fail(402, "Période d'essai terminée : abonnement nécessaire.");
            JSONObject res;
            switch (action) {
                case "ping": res = ping(a); break;
                case "list": res = list(a); break;
                case "photo": photo(ex, a, q.get("id")); return;
                case "import_contacts": res = importContacts(a, body(ex)); break;
                case "save_contact": res = save(a, body(ex)); break;
                case "delete_contact": contacts.remove(own(a, body(ex).optLong("id")).id); res = ok(); break;
                default: res = favorite(a, body(ex)); break;
            }
            send(ex, 200, res.put("trial", trial));
        } catch (Fail f) {
            send(ex, f.code, error(f.getMessage()).put("trial", trial));
        }
    }

    private void apk(HttpExchange ex, String version) throws IOException {
        if (apkAsText) {
            send(ex, 200, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><body><h1>Maintenance</h1></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, "application/vnd.android.package-archive", apkBytes(version));
    }

    /** L'APK construit par le projet s'il existe sous target/, sinon un petit zip fait en mémoire. */
    private static byte[] apkBytes(String version) throws IOException {
        Path target = Paths.get("target");
        Path found = null;
        if (Files.isRegularFile(target.resolve("contacts-res.apk"))) found = target.resolve("contacts-res.apk");
        else if (Files.isDirectory(target))
            try (Stream<Path> s = Files.walk(target, 2)) {
                found = s.filter(p -> p.toString().endsWith(".apk") && Files.isRegularFile(p)).sorted().findFirst().orElse(null);
            }
        if (found != null) return Files.readAllBytes(found);
        // Without a built APK under target, this fallback zip holds only a plain-text
        // AndroidManifest.xml. An APK built by the Android tools stores its manifest as compiled
        // binary XML and must be signed before Android installs it. This zip therefore passes as
        // an APK only by its URL and content type.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"fr.ixtedor.contacts\" android:versionName=\"" + version + "\"/>\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return b.toByteArray();
    }

    private static void send(HttpExchange ex, int code, JSONObject json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return m;
    }

    private static JSONObject body(HttpExchange ex) throws IOException, Fail {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try { return text.isEmpty() ? new JSONObject() : new JSONObject(text); }
        catch (JSONException e) { throw new Fail(400, "Requête invalide."); }
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("success", true); }

    private static JSONObject error(String msg) throws JSONException { return new JSONObject().put("success", false).put("message", msg); }

    // --- Actions ---

    private JSONObject pair(JSONObject body) throws Fail, JSONException {
        String code = str(body, "code").toUpperCase(Locale.ROOT);
        for (Account a : accounts.values())
            if (a.codes.remove(code)) {
                byte[] r = new byte[16];
                rnd.nextBytes(r);
                StringBuilder t = new StringBuilder("pbc_");
                for (byte x : r) t.append(String.format("%02x", x));
                tokens.put(t.toString(), a.id);
                return ok().put("token", t.toString());
            }
        throw new Fail(400, "Code d'appairage invalide ou expiré.");
    }

    private JSONObject ping(Account a) throws JSONException {
        JSONArray opts = new JSONArray().put("private");
        if (a.partner != 0) opts.put("couple");
        if (a.household != 0) opts.put("foyer");
        return ok().put("user", a.name).put("share_options", opts).put("app", app());
    }

    private JSONObject list(Account a) throws JSONException {
        JSONArray cs = new JSONArray(), gs = new JSONArray();
        for (Contact c : contacts.values()) if (visible(a, c.owner, c.f.getString("visibility"))) cs.put(render(c, a));
        for (Group g : groups.values())
            if (visible(a, g.owner, g.visibility))
                gs.put(new JSONObject().put("id", g.id).put("name", g.name).put("color", g.color)
                        .put("visibility", g.visibility).put("mine", g.owner == a.id));
        return ok().put("contacts", cs).put("groups", gs);
    }

    private void photo(HttpExchange ex, Account a, String id) throws IOException, Fail, JSONException {
        Contact c = id != null && id.matches("\\d{1,18}") ? contacts.get(Long.parseLong(id)) : null;
        if (c == null || c.photo == null || !visible(a, c.owner, c.f.getString("visibility")))
            throw new Fail(404, "Photo introuvable.");
        send(ex, 200, "image/jpeg", c.photo);
    }

    private JSONObject importContacts(Account a, JSONObject body) throws Fail, JSONException {
        JSONArray in = body.optJSONArray("contacts");
        if (in == null) throw new Fail(400, "Requête invalide.");
        String vis = visibility(a, str(body, "visibility"));
        long group = groupOf(a, body.optLong("group_id", 0));
        JSONArray created = new JSONArray(), errors = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            try {
                JSONObject e = in.optJSONObject(i);
                if (e == null) throw new Fail(422, "Contact illisible.");
                Contact c = new Contact();
                c.owner = a.id;
                c.f = blank();
                fill(c.f, e, a);
                c.f.put("visibility", vis).put("group_id", group);
                check(c.f);
                if (!str(e, "photo").isEmpty()) setPhoto(c, decode(str(e, "photo")));
                store(c);
                created.put(c.id);
            } catch (Fail f) {
                errors.put(new JSONObject().put("index", i).put("message", f.getMessage()));
            }
        }
        return ok().put("created", created).put("errors", errors);
    }

    private JSONObject save(Account a, JSONObject body) throws Fail, JSONException {
        long id = body.optLong("id", 0);
        Contact c = id != 0 ? own(a, id) : new Contact();
        JSONObject f = id != 0 ? new JSONObject(c.f.toString()) : blank();
        fill(f, body, a);
        check(f);
        byte[] photo = str(body, "photo").isEmpty() ? null : decode(str(body, "photo"));
        c.owner = a.id;
        c.f = f;
        if (body.optBoolean("remove_photo", false)) { c.photo = null; c.photoV = null; }
        else if (photo != null) setPhoto(c, photo);
        store(c);
        return ok().put("contact", render(c, a));
    }

    private JSONObject favorite(Account a, JSONObject body) throws Fail, JSONException {
        Contact c = own(a, body.optLong("id"));
        c.f.put("is_favorite", body.optBoolean("favorite", false));
        c.updated = now();
        return ok().put("contact", render(c, a));
    }

    // --- Règles ---

    /** Contact modifiable par le compte : 404 s'il ne le voit pas, 403 s'il n'est que partagé. */
    private Contact own(Account a, long id) throws Fail, JSONException {
        Contact c = contacts.get(id);
        if (c == null || !visible(a, c.owner, c.f.getString("visibility"))) throw new Fail(404, "Contact introuvable.");
        if (c.owner != a.id) throw new Fail(403, "Contact partagé : lecture seule.");
        return c;
    }

    private boolean visible(Account a, long owner, String vis) {
        Account o = accounts.get(owner);
        return owner == a.id || ("couple".equals(vis) && a.partner == owner)
                || ("foyer".equals(vis) && a.household != 0 && o != null && o.household == a.household);
    }

    /** Visibilité demandée si le compte peut l'offrir, sinon personnelle. */
    private static String visibility(Account a, String v) {
        return ("couple".equals(v) && a.partner != 0) || ("foyer".equals(v) && a.household != 0) ? v : "private";
    }

    /** Groupe du compte, 0 (aucun) pour un id inconnu ou d'un autre compte. */
    private long groupOf(Account a, long id) {
        Group g = groups.get(id);
        return g != null && g.owner == a.id ? id : 0;
    }

    private static JSONObject blank() throws JSONException {
        JSONObject f = new JSONObject();
        for (String k : FIELDS) f.put(k, "");
        return f.put("custom_fields", new JSONArray()).put("group_id", 0).put("is_favorite", false)
                .put("visibility", "private");
    }

    /** Copie dans f les champs présents dans src. */
    private void fill(JSONObject f, JSONObject src, Account a) throws JSONException {
        for (String k : FIELDS) if (src.has(k)) f.put(k, str(src, k));
        if (src.has("custom_fields")) {
            JSONArray in = src.optJSONArray("custom_fields"), out = new JSONArray();
            for (int i = 0; in != null && i < in.length(); i++) {
                JSONObject o = in.optJSONObject(i);
                if (o != null && !str(o, "value").isEmpty())
                    out.put(new JSONObject().put("label", str(o, "label")).put("value", str(o, "value")));
            }
            f.put("custom_fields", out);
        }
        if (src.has("visibility")) f.put("visibility", visibility(a, str(src, "visibility")));
        if (src.has("group_id")) f.put("group_id", groupOf(a, src.optLong("group_id", 0)));
        if (src.has("is_favorite")) f.put("is_favorite", src.optBoolean("is_favorite", false));
    }

    /** Texte sans espaces autour ; "" pour une clé absente ou null. */
    private static String str(JSONObject o, String k) { return o.isNull(k) ? "" : o.optString(k).trim(); }

    private static void check(JSONObject f) throws Fail, JSONException {
        for (String k : new String[]{"first_name", "last_name", "company", "phone", "email"})
            if (!f.getString(k).isEmpty()) return;
        throw new Fail(422, "Un nom, une société, un téléphone ou un e-mail est nécessaire.");
    }

    private static byte[] decode(String b64) throws Fail {
        try { return Base64.getMimeDecoder().decode(b64); }
        catch (IllegalArgumentException e) { throw new Fail(422, "Photo illisible."); }
    }

    private void store(Contact c) {
        if (c.id == 0) c.id = nextId++;
        c.updated = now();
        contacts.put(c.id, c);
    }

    /** photo_v : somme CRC32 des octets et compteur, en hexadécimal. */
    private void setPhoto(Contact c, byte[] jpeg) {
        CRC32 crc = new CRC32();
        crc.update(jpeg);
        c.photo = jpeg;
        c.photoV = String.format("%08x%04x", crc.getValue(), ++photoSeq);
    }

    private JSONObject render(Contact c, Account viewer) throws JSONException {
        JSONObject o = new JSONObject(c.f.toString());
        long g = o.getLong("group_id");
        return o.put("id", c.id).put("group_id", g == 0 ? JSONObject.NULL : (Object) g).put("mine", c.owner == viewer.id)
                .put("owner_name", c.owner == viewer.id ? "" : accounts.get(c.owner).name)
                .put("photo_v", c.photoV == null ? JSONObject.NULL : c.photoV).put("updated_at", c.updated);
    }

    private JSONObject trial(Account a) throws JSONException {
        long ends = a.created + 30 * DAY;
        return new JSONObject().put("expired", System.currentTimeMillis() / 1000 >= ends).put("ends_at", ends)
                .put("url", root() + "/contacts/compte.php");
    }

    private JSONObject app() throws JSONException {
        JSONObject v = findVersion(latest);
        return new JSONObject(v.toString()).put("url", root() + "/contacts/app-" + latest + ".apk");
    }

    /** Historique à partir de la version la plus récente annoncée. */
    private JSONArray history() throws JSONException {
        JSONArray out = new JSONArray();
        boolean on = false;
        for (JSONObject v : versions) if (on |= v.getString("version").equals(latest)) out.put(v);
        return out;
    }

    private JSONObject findVersion(String v) throws JSONException {
        for (JSONObject o : versions) if (o.getString("version").equals(v)) return o;
        return null;
    }

    private Account accountNamed(String name) {
        for (Account a : accounts.values()) if (a.name.equals(name)) return a;
        throw new IllegalArgumentException("Compte inconnu : " + name);
    }

    private String randomCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ", digits = "23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 4; i++) s.append(letters.charAt(rnd.nextInt(letters.length())));
        s.append('-');
        for (int i = 0; i < 4; i++) s.append(digits.charAt(rnd.nextInt(digits.length())));
        return s.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
}
