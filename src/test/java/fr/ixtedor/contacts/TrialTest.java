/*
 * The trial banner of the main screen against the stub server: days left for a running trial,
 * the ended trial (data refused, banner opening the account page), the kept state after a restart
 * without network, and the answers that must leave the kept state alone.
 */
package fr.ixtedor.contacts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrialTest extends Harness {

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.pbt_title)).getText().toString();
    }

    private static boolean shown(Activity main) {
        return main.findViewById(R.id.pbt_root).getVisibility() == View.VISIBLE;
    }

    @Test public void runningTrialShowsDaysLeft() throws Exception {
        pair("Anne Martin");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main));
        assertTrue(title(main), title(main).matches("⏳ \\D*\\b25\\b\\D*"));
    }

    @Test public void endedTrialRefusesDataAndOpensAccountPage() throws Exception {
        Prefs p = pair("Claire Vieux");
        String url = new Api(p).ping().getJSONObject("trial").getString("url");
        assertEquals("Période d'essai terminée : abonnement nécessaire.", Store.I.refresh(app));
        assertTrue(Store.I.contacts.isEmpty());

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = main.getWindow().getDecorView();
        until(() -> find(root, "⚠  Période d'essai terminée") != null);
        assertNull(find(root, "Ancien"));
        assertEquals(S.t(R.string.trial_expired), title(main));
        main.findViewById(R.id.pbt_root).performClick();
        Intent it = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals(url, it.getDataString());
    }

    @Test public void restartShowsKeptStateWithoutNetwork() throws Exception {
        pair("Claire Vieux");
        server.stop();
        // New process: Trial's memory is lost, then App.onCreate runs Trial.init again.
        Field state = Trial.class.getDeclaredField("state");
        state.setAccessible(true);
        state.set(null, null);
        Trial.init(app);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(main));
        assertEquals(S.t(R.string.trial_expired), title(main));
    }

    @Test public void answersWithoutTokenOrJsonChangeNothing() throws Exception {
        Prefs p = pair("Anne Martin");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String days = title(main);
        new Api(p.apiUrl(), null).get("version");                 // no token, no trial
        Trial.onResponse(200, new JSONObject("{\"success\":true}"), false);
        Trial.onResponse(200, null, true);                         // not JSON
        Trial.onResponse(402, new JSONObject("{\"success\":false}"), true);  // refusal without trial
        until(() -> true);
        assertTrue(shown(main));
        assertEquals(days, title(main));
        // Control: a tokened success without trial does hide the banner.
        Trial.onResponse(200, new JSONObject("{\"success\":true}"), true);
        until(() -> !shown(main));
    }
}
