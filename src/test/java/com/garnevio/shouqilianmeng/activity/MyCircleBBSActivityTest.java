/*
 * Tests the circle board screen against ForumServer's sample data with member u2 signed in. It
 * covers paging, pull-to-refresh, opening a topic, an unreachable server, and the more-actions
 * menu for a member and for the owner. open() builds the screen for circle s1 and waits for its
 * loading dialog to close, so each test calls it before reading the list. rows() and title() skip
 * the XListView header, and rows() also leaves out the footer.
 */
package com.garnevio.shouqilianmeng.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.garnevio.shouqilianmeng.ForumTest;
import com.garnevio.shouqilianmeng.R;
import com.garnevio.shouqilianmeng.entity.ItemEntity;
import com.garnevio.shouqilianmeng.stubs.SignIn;
import com.garnevio.shouqilianmeng.utility.HttpUtil;
import com.garnevio.shouqilianmeng.utility.XListView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MyCircleBBSActivityTest extends ForumTest {
    /**
     * The post URL the menu is expected to pass on; the signed-in member's id is appended at the
     * end.
     */
    private static final String ADD_URL =
            "http://app.example/service/bBSTopicAction!addMobile.action?sessionID=s1&topicUserID=";

    private MyCircleBBSActivity activity;
    private XListView list;

    /**
     * Calling this again, as the menu test does, replaces activity and list with a freshly built
     * screen.
     */
    private void open() throws Exception {
        JSONObject circle = server.circle("s1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyCircleBBSActivity.class)
                .putExtra("title", circle.getString("sessionName"))
                .putExtra("sessionID", "s1")
                .putExtra("userID", circle.getString("userID"));
        activity = Robolectric.buildActivity(MyCircleBBSActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.my_circle_bbs_list);
        // Waiting on the dialog rather than on a row count lets a test whose requests fail still
        // return here with zero rows.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private int rows() {
        // The adapter count includes the header and, while load-more is on, the footer. Twelve
        // items minus one header and one footer gives 10 topic rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private Object title(int row) {
        // row + 1 skips the header at adapter position 0.
        return ((Map<?, ?>) list.getAdapter().getItem(row + 1)).get("title");
    }

    @Test
    public void showsTitleAndFirstPageNewestFirst() throws Exception {
        open();
        assertEquals("摄影圈", ((TextView) activity.findViewById(R.id.my_circle_bbs_title)).getText().toString());
        // Ten rows plus a footer mean the first page is full and more topics remain. The sample's
        // newest topic by createDate comes first.
        assertEquals(10, rows());
        assertEquals("初雪", title(0));
        assertEquals(1, list.getFooterViewsCount());
    }

    @Test
    public void footerTapAppendsNextPageUntilAllShown() throws Exception {
        open();
        // getView at the last position returns the footer view itself, and clicking it runs the
        // same load-more path as an upward drag.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Circle s1 holds 12 topics in the sample, so page two adds two rows. After that the
        // footer is removed because everything is shown.
        waitFor(() -> rows() == 12);
        list.layout(0, 0, 480, 800);
        assertEquals(12, rows());
        assertEquals("日出", title(11));
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void pullDownShowsCurrentTopicsWithoutDuplicates() throws Exception {
        open();
        // A topic is posted straight to the server as u3 so the refresh has something new. The
        // refresh must replace page one rather than append, which keeps the count at 10 with 新帖
        // first.
        assertTrue(HttpUtil.submitDataByDoPost(Map.of("title", "新帖", "content", "内容"), ADD_URL + "u3"));
        // From y=10 down to y=300 is a 290-pixel drag, over the 50 needed, with the header
        // visible, so XListView calls onRefresh.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 300, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> rows() == 10);
        assertEquals(10, rows());
        assertEquals("新帖", title(0));
    }

    @Test
    public void tappingARowOpensItsTopic() throws Exception {
        open();
        // Position 2 is the second topic row after the header. Its topicID s1-11 is the circle id
        // joined to the topic's 1-based place in the stored list.
        list.performItemClick(null, 2, 0);
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals("s1-11", reply.getStringExtra("topicID"));
        assertEquals("下班路上的晚霞", reply.getStringExtra("content"));
        assertEquals("1", reply.getStringExtra("praise"));
        assertEquals("quanzi", reply.getStringExtra("type"));
        assertEquals("摄影圈", reply.getStringExtra("title"));
        assertEquals("u1", reply.getStringExtra("userID"));
        assertEquals(Arrays.asList("http://app.example/service/upload/sunset.jpg"),
                ((ItemEntity) reply.getSerializableExtra("itemEntity")).getImageUrls());
    }

    @Test
    public void unreachableServerShowsNoRowsAndNoLoadMore() throws Exception {
        // Stopping the server first makes every request from open() fail; the screen must then
        // show no rows and drop the footer.
        server.stop();
        open();
        assertEquals(0, rows());
        assertEquals(0, list.getFooterViewsCount());
    }

    /**
     * Reads the latest popup window after the click, so open() must have run first.
     */
    private ListView menu() {
        activity.findViewById(R.id.ib_operate_more).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_popup_list);
    }

    /**
     * Checks the entry's text, clicks it and returns the started intent. It fails if the started
     * screen is not the expected class.
     */
    private Intent click(ListView menu, int index, String item, Class<?> screen) {
        assertEquals(item, ((Map<?, ?>) menu.getAdapter().getItem(index)).get("detailName"));
        menu.performItemClick(null, index, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void memberAndOwnerMenusOpenTheirScreens() throws Exception {
        open();
        ListView menu = menu();
        // A plain member gets three entries; u1, the id sent as userID, gets five, which add
        // member management and circle editing.
        assertEquals(3, menu.getCount());
        assertEquals(ADD_URL + "u2", click(menu, 0, "发布信息", NopicturePostContentActivity.class)
                .getStringExtra("url"));
        assertEquals("u1", click(menu, 1, "成员信息", CircleFriendsActivity.class).getStringExtra("userID"));

        // Signing in only rewrites the stored user; a new screen is then opened for that member.
        SignIn.signIn(RuntimeEnvironment.getApplication(), "u1");
        open();
        menu = menu();
        assertEquals(5, menu.getCount());
        assertEquals(ADD_URL + "u1", click(menu, 0, "发布信息", NopicturePostContentActivity.class)
                .getStringExtra("url"));
        assertEquals("u1", click(menu, 1, "成员信息", CircleFriendsActivity.class).getStringExtra("userID"));
        assertEquals("s1", click(menu, 2, "管理成员", MemberManagerActivity.class).getStringExtra("sessionIdC"));
        Intent modify = click(menu, 3, "修改圈子", ModificationActivity.class);
        assertEquals("圈子修改", modify.getStringExtra("topname"));
        // The same screen serves editing and viewing; the topname and flag extras tell them apart,
        // with flag true for editing.
        assertTrue(modify.getBooleanExtra("flag", false));
        Intent info = click(menu, 4, "圈子信息", ModificationActivity.class);
        assertEquals("圈子信息", info.getStringExtra("topname"));
        assertFalse(info.getBooleanExtra("flag", true));
    }

    @Test
    public void unfollowLeavesTheCircleAndIsRefusedOnceOut() throws Exception {
        open();
        ListView menu = menu();
        // For a plain member, entry 2 leaves the circle, and the server then drops u2 from s1's
        // members.
        menu.performItemClick(null, 2, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        assertEquals("[\"u1\",\"u3\"]", server.circle("s1").getJSONArray("members").toString());
        // The second try is refused because u2 is no longer a member, and the screen shows the
        // same text it shows for a network failure.
        menu.performItemClick(null, 2, 0);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("取消失败,请检查你的网络", ShadowToast.getTextOfLatestToast());
    }
}
