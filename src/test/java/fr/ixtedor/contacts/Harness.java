/*
 * Shared set-up of the app's tests: the stub server from stubs/ with the app pointed at it, the
 * keystore and contacts-provider stand-ins, an empty store, and helpers that pair an account the
 * way the settings screen does and wait for worker threads while running the main looper.
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import fr.ixtedor.stubs.ContactsServer;
import fr.ixtedor.stubs.FakeContactsProvider;
import fr.ixtedor.stubs.FakeKeyStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

abstract class Harness {
    ContactsServer server;
    FakeContactsProvider phoneBook;
    Application app;

    @Before public void startStub() {
        FakeKeyStore.install();
        server = ContactsServer.start();
        System.setProperty("ixtedor.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        phoneBook = FakeContactsProvider.install();
        Store.I.clear(app);
    }

    @After public void stopStub() {
        server.stop();
        System.clearProperty("ixtedor.api.url");
    }

    /** Appairage comme le fait l'écran des réglages, puis une synchro. */
    Prefs pair(String account) throws Exception {
        Prefs p = new Prefs(app);
        JSONObject r = new Api(p.apiUrl(), null).pair(server.code(account), "test");
        p.setToken(r.getString("token"));
        JSONObject ping = new Api(p).ping();
        p.setAccountName(ping.optString("user"));
        JSONArray a = ping.optJSONArray("share_options");
        java.util.Set<String> opts = new HashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) opts.add(a.optString(i));
        p.setShareOptions(opts);
        Updates.store(app, ping.optJSONObject("app"));
        Store.I.refresh(app);
        return p;
    }

    /** Fait tourner la boucle principale jusqu'à ce que la condition soit vraie (10 s au plus). */
    static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("condition not met in time");
    }

    /** Tous les textes visibles sous une vue, dans l'ordre. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** La première vue visible dont le texte ou la description contient s. */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return v;
        if (v.getContentDescription() != null && v.getContentDescription().toString().contains(s)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), s);
                if (f != null) return f;
            }
        return null;
    }
}
