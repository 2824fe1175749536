/*
 * The account's contacts and groups as last received from the server, kept in memory and saved as
 * one JSON file in the app's files. loadCache reads that copy once, refresh replaces it from the
 * server and brings the photos in step. The lists are never changed in place: every change
 * publishes new lists under the Store lock, so a copy taken under that lock stays stable.
 */
package fr.ixtedor.contacts;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Annuaire IxteDor en mémoire + copie locale. */
final class Store {
    static final Store I = new Store();

    volatile List<Model.Contact> contacts = Collections.emptyList();
    volatile List<Model.Group> groups = Collections.emptyList();
    /** Vrai dès qu'une copie (locale ou serveur) est chargée. */
    volatile boolean loaded;
    /** Vrai quand le dernier rafraîchissement n'a pas joint le serveur. */
    volatile boolean offline;
    /** Heure de la copie affichée (0 = aucune). */
    volatile long savedAt;
    private boolean cacheRead;

    private Store() {}

    private static File file(Context c) {
        return new File(c.getFilesDir(), "contacts.json");
    }

    /** Charge la dernière copie enregistrée, une seule fois, sans réseau. */
    synchronized void loadCache(Context c) {
        if (cacheRead) return;
        cacheRead = true;
        File f = file(c);
        if (!f.isFile()) return;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            publish(o, o.optLong("saved_at"));
        } catch (Exception ignored) {
            // Copie illisible : comme s'il n'y en avait pas.
        }
    }

    /** Rafraîchit depuis le serveur ; null si tout va bien, sinon le texte de l'erreur. */
    String refresh(Context c) {
        Prefs p = new Prefs(c);
        try {
            JSONObject r = new Api(p).get("list");
            long now = System.currentTimeMillis();
            synchronized (this) {
                cacheRead = true;
                publish(r, now);
                offline = false;
                save(c);
            }
            p.setLastSync(now);
            p.setLastSyncError("");
            Photos.syncAll(c);
            return null;
        } catch (Api.ApiException e) {
            // Le serveur a répondu (un refus) : la liste garde sa copie, ou reste vide.
            loaded = true;
            offline = false;
            p.setLastSyncError(e.getMessage());
            return e.getMessage();
        } catch (IOException e) {
            // Serveur injoignable : la copie locale reste affichée.
            offline = true;
            p.setLastSyncError(S.t(R.string.s_hors_connexion_copie_locale_affichee));
            return null;
        }
    }

    private void publish(JSONObject o, long at) {
        List<Model.Contact> cs = new ArrayList<>();
        JSONArray a = o.optJSONArray("contacts");
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) cs.add(Model.Contact.parse(a.optJSONObject(i)));
        List<Model.Group> gs = new ArrayList<>();
        a = o.optJSONArray("groups");
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) gs.add(Model.Group.parse(a.optJSONObject(i)));
        contacts = Collections.unmodifiableList(cs);
        groups = Collections.unmodifiableList(gs);
        savedAt = at;
        loaded = true;
    }

    /** Écrit la copie locale (appelé sous le verrou). */
    private void save(Context c) {
        try {
            JSONArray cs = new JSONArray();
            for (Model.Contact x : contacts) cs.put(json(x));
            JSONArray gs = new JSONArray();
            for (Model.Group g : groups)
                gs.put(new JSONObject().put("id", g.id).put("name", g.name).put("color", g.color)
                        .put("visibility", g.visibility).put("mine", g.mine));
            JSONObject o = new JSONObject().put("saved_at", savedAt).put("contacts", cs).put("groups", gs);
            File tmp = new File(c.getFilesDir(), "contacts.json.tmp");
            Files.write(tmp.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
            tmp.renameTo(file(c));
        } catch (Exception ignored) {
            // La copie sera réécrite au prochain rafraîchissement.
        }
    }

    /** Un contact au format du serveur (celui que lit Model.Contact.parse). */
    static JSONObject json(Model.Contact c) throws JSONException {
        JSONArray cf = new JSONArray();
        for (Model.Field f : c.fields) cf.put(new JSONObject().put("label", f.label).put("value", f.value));
        return new JSONObject().put("id", c.id).put("first_name", c.firstName).put("last_name", c.lastName)
                .put("company", c.company).put("job_title", c.jobTitle).put("phone", c.phone)
                .put("email", c.email).put("website", c.website).put("address", c.address)
                .put("notes", c.notes).put("group_id", c.groupId == 0 ? JSONObject.NULL : c.groupId)
                .put("is_favorite", c.favorite).put("visibility", c.visibility).put("mine", c.mine)
                .put("owner_name", c.ownerName).put("photo_v", c.photoV == null ? JSONObject.NULL : c.photoV)
                .put("updated_at", c.updatedAt).put("custom_fields", cf);
    }

    /** Ajoute ou remplace un contact (après un enregistrement côté serveur). */
    synchronized void put(Context ctx, Model.Contact c) {
        List<Model.Contact> cs = new ArrayList<>();
        for (Model.Contact x : contacts) if (x.id != c.id) cs.add(x);
        cs.add(c);
        contacts = Collections.unmodifiableList(cs);
        loaded = true;
        save(ctx);
    }

    synchronized void remove(Context ctx, long id) {
        List<Model.Contact> cs = new ArrayList<>();
        for (Model.Contact x : contacts) if (x.id != id) cs.add(x);
        contacts = Collections.unmodifiableList(cs);
        save(ctx);
    }

    /** La liste affichée : partagés masqués si demandé, tri alphabétique (casse et accents ignorés). */
    List<Model.Contact> sorted(Prefs p) {
        List<Model.Contact> out = new ArrayList<>();
        boolean shared = p.showShared();
        for (Model.Contact c : contacts) if (shared || c.mine) out.add(c);
        boolean last = p.sortByLastName();
        Collator col = Collator.getInstance(Ui.loc());
        col.setStrength(Collator.SECONDARY);
        Collections.sort(out, (a, b) -> col.compare(a.sortName(last), b.sortName(last)));
        return out;
    }

    Model.Group group(long id) {
        for (Model.Group g : groups) if (g.id == id) return g;
        return null;
    }

    Model.Contact find(long id) {
        for (Model.Contact c : contacts) if (c.id == id) return c;
        return null;
    }

    /** Déconnexion ou changement de compte : mémoire, copie locale et photos. */
    synchronized void clear(Context c) {
        contacts = Collections.emptyList();
        groups = Collections.emptyList();
        loaded = false;
        offline = false;
        savedAt = 0;
        cacheRead = false;
        file(c).delete();
        Photos.clear(c);
    }
}
