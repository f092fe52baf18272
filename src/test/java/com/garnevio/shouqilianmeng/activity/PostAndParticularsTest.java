/*
 * Tests the post screen and the circle list screen against ForumServer. post() opens the post
 * screen with an add URL for a given circle, fills in the title and content, and sends. It then
 * waits for the first toast and returns whether the screen is finishing. The list tests read the
 * rows once the adapter is set, and each screen's back handler must finish it.
 */
package com.garnevio.shouqilianmeng.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevio.shouqilianmeng.ForumTest;
import com.garnevio.shouqilianmeng.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The post screen and the details page (the launcher). */
public class PostAndParticularsTest extends ForumTest {

    /**
     * Only the first toast is waited on, so each call must produce exactly one toast. A second
     * call in the same test would not wait, because the count is already 1.
     */
    private boolean post(String sessionID, String title, String content) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NopicturePostContentActivity.class)
                .putExtra("url", "http://app.example/service/bBSTopicAction!addMobile.action?sessionID="
                        + sessionID + "&topicUserID=u2");
        NopicturePostContentActivity activity = Robolectric
                .buildActivity(NopicturePostContentActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.circle_bbs_title)).setText(title);
        ((EditText) activity.findViewById(R.id.circle_add_content)).setText(content);
        // The handler is called directly with a null view, so it must not depend on its argument.
        activity.doPostBBS(null);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        return activity.isFinishing();
    }

    @Test
    public void sendStoresTheTopic() throws Exception {
        assertTrue(post("s1", "新帖", "大家好"));
        assertEquals("成功发送", ShadowToast.getTextOfLatestToast());
        // Index 12 is the thirteenth topic: s1 starts with 12 in the sample, and the server
        // appends new ones at the end.
        JSONObject topic = server.circle("s1").getJSONArray("topics").getJSONObject(12);
        assertEquals("新帖", topic.getString("title"));
        assertEquals("大家好", topic.getString("content"));
        assertEquals("u2", topic.getString("author"));
    }

    @Test
    public void refusedSendSaysUploadFailed() throws Exception {
        // An unknown circle makes the server answer 400. The screen still shows 上传失败 and closes.
        assertTrue(post("nosuchcircle", "新帖", "大家好"));
        assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyContentSendsNothingAndBackCloses() throws Exception {
        // Empty content is caught before anything is sent: the screen stays open and s1 still
        // holds 12 topics.
        assertFalse(post("s1", "新帖", ""));
        assertEquals("内容（标题）不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(12, server.circle("s1").getJSONArray("topics").length());

        // This screen has no url extra; only back is exercised on it.
        NopicturePostContentActivity activity = Robolectric.setupActivity(NopicturePostContentActivity.class);
        activity.back(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsTheCirclesOfItsCategoryAndBackCloses() throws Exception {
        ParticularsActivity activity = Robolectric.setupActivity(ParticularsActivity.class);
        ListView list = activity.findViewById(R.id.particulars_list);
        waitFor(() -> list.getAdapter() != null);
        // Two circles match the category this screen asks for in the sample; row 1 is the second
        // one.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // Rows use the platform's two-line layout, with the circle name in text1 and its statement
        // in text2.
        assertEquals("读书会", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("每月共读一本书", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        activity.back(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unreachableServerLeavesTheListEmpty() throws Exception {
        server.stop();
        ListView list = Robolectric.setupActivity(ParticularsActivity.class).findViewById(R.id.particulars_list);
        // A condition that never holds makes waitFor idle its full five seconds, giving the failed
        // request time to finish before the list is checked.
        waitFor(() -> false);
        assertEquals(0, list.getCount());
    }
}
