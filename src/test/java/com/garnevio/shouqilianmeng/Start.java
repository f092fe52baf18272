/*
 * Walks the app's main path against a ForumServer seeded from a data file and prints what each
 * screen lists. It signs a member in, opens the circle list, and builds the board intent from the
 * chosen circle's stored fields. It then opens the more-actions menu and prints its entries. The
 * data file, member and circle come from the system properties data, user and circle, which
 * default to stubs/sample.json, u2 and s1.
 */
package com.garnevio.shouqilianmeng;

import static com.garnevio.shouqilianmeng.ForumTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevio.shouqilianmeng.activity.MyCircleBBSActivity;
import com.garnevio.shouqilianmeng.activity.ParticularsActivity;
import com.garnevio.shouqilianmeng.stubs.ForumServer;
import com.garnevio.shouqilianmeng.stubs.SignIn;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app against the server's stand-in and prints each screen (see the README). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Prints one line per map item, with the values of the given keys in order. Items that are not
     * maps, such as a header row with no data, are skipped, and a missing key prints null.
     */
    private static void print(Object title, ListView list, String... keys) {
        System.out.println("== " + title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Map) {
                String line = "";
                for (String key : keys) {
                    line += "  " + ((Map<?, ?>) list.getAdapter().getItem(i)).get(key);
                }
                System.out.println(line);
            }
        }
    }

    @Test
    public void run() throws Exception {
        ForumServer server = new ForumServer(System.getProperty("data", "stubs/sample.json"));
        String user = System.getProperty("user", "u2");
        SignIn.signIn(RuntimeEnvironment.getApplication(), user);

        ParticularsActivity particulars = Robolectric.setupActivity(ParticularsActivity.class);
        ListView circles = particulars.findViewById(R.id.particulars_list);
        // Waits up to waitFor's limit for the list to get an adapter. If none arrives, print
        // throws on the null adapter.
        waitFor(() -> circles.getAdapter() != null);
        print(particulars.getTitle(), circles, "sessionID", "sessionName", "statement");

        JSONObject circle = server.circle(System.getProperty("circle", "s1"));
        Intent intent = new Intent(particulars, MyCircleBBSActivity.class)
                .putExtra("title", circle.getString("sessionName"))
                .putExtra("sessionID", circle.getString("sessionID"))
                .putExtra("userID", circle.getString("userID"));
        MyCircleBBSActivity bbs = Robolectric.buildActivity(MyCircleBBSActivity.class, intent).setup().get();
        // The first page counts as loaded once the latest dialog stops showing. This needs some
        // dialog to have been shown, because getLatestDialog gives null otherwise.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        print(((TextView) bbs.findViewById(R.id.my_circle_bbs_title)).getText(),
                bbs.findViewById(R.id.my_circle_bbs_list), "createDateStr", "title", "content");

        bbs.findViewById(R.id.ib_operate_more).performClick();
        print("更多 (" + user + ")", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lv_popup_list), "detailName");
        // This class does not extend ForumTest, so it has no @After and stops its own server.
        server.stop();
    }
}
