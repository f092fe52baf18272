/*
 * Shows the topic list of one circle and its drop-down action menu. The circle title, sessionID
 * and userID come from the launching intent. initData fetches one page of ten topics on a worker
 * thread. A main-thread Handler then parses the JSON into dataList and itemEntities, which are
 * kept index-aligned, and binds or refreshes BBSAdapter. Pull-down resets the page and both lists,
 * pull-up loads the next page, and onRestart reloads from page one. The menu depends on whether
 * userID matches the stored cust_userId; each entry starts another screen or posts an unfollow
 * request.
 */
package com.garnevio.shouqilianmeng.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garnevio.shouqilianmeng.R;
import com.garnevio.shouqilianmeng.adapter.BBSAdapter;
import com.garnevio.shouqilianmeng.adapter.PopAdapter;
import com.garnevio.shouqilianmeng.entity.ItemEntity;
import com.garnevio.shouqilianmeng.utility.HttpUtil;
import com.garnevio.shouqilianmeng.utility.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 圈子内容页面
 *
 */
public class MyCircleBBSActivity extends Activity implements
        XListView.IXListViewListener {
    private XListView listView;
    private BBSAdapter adapter;
    private TextView circleName;
    private PopupWindow pwMyPopWindow; // 弹出popupWindow
    private ListView lvPopupList; // popupWindow中ListView
    private int row = 0;
    private ImageButton ibOperationMore; // 更多操作
    private String titleName = null; // 圈子名称

    private ProgressDialog pdDialog; // 等待进度条
    private String sessionID = null;
    private String userID = null;
    /**
     * Menu entries, each a map with a single detailName key; the popup click handler dispatches on
     * that label text.
     */
    private List<Map<String, String>> moreList = new ArrayList<Map<String, String>>();

    /**
     * Reads the title, sessionID and userID extras, so it must run before initPopListData, which
     * compares userID with the stored user id.
     */
    public void initView() {
        listView = findViewById(R.id.my_circle_bbs_list);
        circleName = findViewById(R.id.my_circle_bbs_title);
        titleName = this.getIntent().getExtras().getString("title");
        circleName.setText(titleName);
        sessionID = this.getIntent().getExtras().getString("sessionID");
        userID = this.getIntent().getExtras().getString("userID");
        listView.setPullLoadEnable(true); // 设置上拉刷新
        listView.setXListViewListener(this); // 设置XListViewListener监听器
    }

    /**
     * Image URL lists per topic, appended in step with dataList so that position i in both lists
     * describes the same topic.
     */
    private ArrayList<ItemEntity> itemEntities = new ArrayList<ItemEntity>();
    /**
     * Server's total topic count from the last response, compared with the dataList size to decide
     * whether pull-up loading stays enabled.
     */
    private int total;
    /**
     * Form fields for the unfollow request.
     */
    private Map<String, String> dataMap = new HashMap<String, String>();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_circle_bbs);
        initView();
        // 等待进度条
        pdDialog = ProgressDialog
                .show(MyCircleBBSActivity.this, null, "正在加载...", true, false);
        // Views and extras are read first; the first page request then starts while the dialog is
        // up, and the popup is built before the button listener below can show it.
        initData();
        initPopListData();
        iniPopupWindow();
        ibOperationMore = findViewById(R.id.ib_operate_more);
        ibOperationMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pwMyPopWindow.isShowing()) {
                    pwMyPopWindow.dismiss();// 关闭
                } else {
                    pwMyPopWindow.showAsDropDown(ibOperationMore);
                }
            }

        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRestart() {
        super.onRestart();
        // 等待进度条
        pdDialog = ProgressDialog
                .show(MyCircleBBSActivity.this, null, "正在加载...", true, false);
        // A fresh list replaces itemEntities and adapter is cleared, so the next response builds a
        // new BBSAdapter over the new list and, with page back at 1, attaches it again.
        itemEntities = new ArrayList<ItemEntity>();
        adapter = null;
        onRefresh();
    }

    // 加载帖子列表
    private void initData() {
        // page is advanced before the request, so the first call asks for page 1 and onRefresh
        // resets it to 0. Example: after the first load, a pull-up sends page=2&rows=10.
        page++;
        // Created on the main thread, so parsing and list updates run there after the worker
        // thread sends the response.
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // The worker always sends what 0, so every response closes the loading dialog,
                // including one that fails to parse.
                if (msg.what == 0) {
                    pdDialog.dismiss();
                }
                // A parse failure, including any missing key, shows a toast; rows parsed before
                // the failure stay appended.
                try {
                    String infojson = (String) msg.obj;
                    parseJsonBBS(infojson);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Toast.makeText(MyCircleBBSActivity.this, "加载失败",
                            Toast.LENGTH_SHORT).show();
                }
                if (adapter == null) {
                    adapter = new BBSAdapter(MyCircleBBSActivity.this, dataList,
                            itemEntities, false);
                }
                // Loading more stays enabled while fewer topics are held than the server total.
                // Example: with total 25 it stays enabled after 10 and 20 rows and is disabled at
                // 25; an empty result disables it.
                if (dataList.size() != 0) {
                    if (dataList.size() != total) {
                        listView.setPullLoadEnable(true);
                    } else {
                        listView.setPullLoadEnable(false);
                    }
                } else {
                    listView.setPullLoadEnable(false);
                }
                // The adapter is attached only for page 1; later pages just notify it, because it
                // holds the same dataList that parseJsonBBS appends to.
                if (page == 1) {
                    listView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // The listener is set again after every response and reads dataList at click time.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int index, long id) {
                        Intent intent = new Intent(MyCircleBBSActivity.this,
                                UserReplyActivity.class);
                        intent.putExtra("titleName", titleName);
                        // List positions run one ahead of dataList rows, so index - 1 selects the
                        // topic.
                        intent.putExtra("topicID",
                                dataList.get(index - 1).get("topicID"));
                        intent.putExtra("title", dataList.get(index - 1)
                                .get("title"));
                        intent.putExtra("praisecount",
                                dataList.get(index - 1).get("praisecount"));
                        intent.putExtra("content", dataList.get(index - 1)
                                .get("content"));
                        intent.putExtra("praise",
                                dataList.get(index - 1).get("praise"));
                        intent.putExtra("type", "quanzi");
                        Bundle bundle = new Bundle();
                        // 加载图片地址
                        if (itemEntities.size() > 0) {
                            bundle.putSerializable("itemEntity",
                                    itemEntities.get(index - 1));
                            intent.putExtras(bundle);
                        } else {
                            bundle.putSerializable("itemEntity", null);
                        }
                        // This second title extra overwrites the topic title put above, so the
                        // receiver gets the circle name under title.
                        intent.putExtra("title", titleName);
                        intent.putExtra("sessionID", sessionID);
                        intent.putExtra("userID", userID);
                        startActivity(intent);
                    }
                });
            }
        };
        new Thread() {
            public void run() {
                // Runs off the main thread because the request blocks; the response string is
                // handed to the handler as msg.obj.
                String url = "http://app.example/service/bBSTopicAction!bbsTopicGridUI.action?sessionID="
                        + sessionID + "&page=" + page + "&rows=10";
                handler.sendMessage(handler.obtainMessage(0,
                        HttpUtil.queryStringForPost(url)));

            }
        }.start();
    }

    /**
     * Expects an object with an integer total and a rows array. Each row becomes a map of string
     * fields plus an ItemEntity built from its comma-separated image paths. Every key is read with
     * a required getter, so a missing key throws and stops the loop. Results are appended and
     * never replace earlier pages.
     */
    protected void parseJsonBBS(String infojson) throws Throwable {
        JSONObject json = new JSONObject(infojson);
        total = json.getInt("total");
        JSONArray array = json.getJSONArray("rows");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("title", object.getString("title"));
            map.put("content", object.getString("content"));
            map.put("createDate", object.getString("createDate"));
            map.put("createDateStr", object.getString("createDateStr"));
            map.put("topicID", object.getString("topicID"));
            map.put("authstrCount", object.getString("authstrCount"));
            map.put("topicUserHead", object.getString("topicUserHead"));
            map.put("topicUserID", object.getString("topicUserID"));
            map.put("topicReplyCount", object.getString("topicReplyCount"));
            // praise is stored inverted as text: true becomes "0" and false becomes "1".
            map.put("praise",
                    isTrueOrFalse(object.getBoolean("praise")));
            String topicImg = object.getString("topicImg");
            map.put("topicImg", topicImg);
            map.put("praisecount", object.getString("praisecount"));
            map.put("custIdentity", object.getString("custIdentity"));
            map.put("topicClassifyStr", object.getString("topicClassifyStr"));
            ItemEntity itemEntity = new ItemEntity(getImagUrl(topicImg));
            itemEntities.add(itemEntity);
            dataList.add(map);
        }
    }

    /**
     * Splits the comma-separated image paths and prefixes each one with the service base. Example:
     * "/a.jpg,/b.jpg" yields two URLs. An empty string yields an empty list, because the tokenizer
     * returns no tokens for it.
     */
    public ArrayList<String> getImagUrl(String topicImg) {
        ArrayList<String> urls = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(topicImg, ",");
        while (st.hasMoreElements()) {
            urls.add("http://app.example/service"
                    + st.nextToken());
        }
        return urls;
    }

    /**
     * Maps true to "0" and false to "1"; unboxing a null argument would throw
     * NullPointerException.
     */
    public String isTrueOrFalse(Boolean value) {
        String isOk;
        if (value) { // 布尔值
            isOk = "0";
        } else {
            isOk = "1";
        }
        return isOk;
    }

    // 加载数据
    private ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

    /**
     * Last requested page number; 0 means none has been requested yet.
     */
    private int page = 0;
    /**
     * Main-thread handler used to delay refresh and load-more by one second.
     */
    private Handler mHandler = new Handler();

    public void back(View view) {
        finish();
    }

    /**
     * Rebuilds the menu entries and a new popup window on every call before toggling it, so the
     * entries reflect the current stored user id.
     */
    public void add(View view) {
        initPopListData();
        iniPopupWindow();
        if (pwMyPopWindow.isShowing()) {
            pwMyPopWindow.dismiss();
        } else {
            pwMyPopWindow.showAsDropDown(ibOperationMore);
        }
    }

    /**
     * 获取PopupWindow实例
     */
    @SuppressWarnings("deprecation")
    private void iniPopupWindow() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.task_detail_popupwindow, null);
        lvPopupList = layout.findViewById(R.id.lv_popup_list);
        // Focusable so the popup takes input focus while shown.
        pwMyPopWindow = new PopupWindow(layout);
        pwMyPopWindow.setFocusable(true);
        lvPopupList.setAdapter(new PopAdapter(this, moreList));
        lvPopupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index,
                                    long id) {
                // Entries are matched by label text, so these strings must match the ones added in
                // initPopListData exactly.
                if (moreList.get(index).get("detailName").equals("发布信息")) {
                    Intent intent = new Intent(MyCircleBBSActivity.this,
                            NopicturePostContentActivity.class);
                    intent.putExtra("sessionID", getIntent().getExtras()
                            .getString("sessionID"));
                    intent.putExtra("flag", false);
                    // The posting screen gets a prebuilt add URL carrying this circle's sessionID
                    // and the stored user id as topicUserID, and it posts its form to that URL.
                    String url = "http://app.example/service/bBSTopicAction!addMobile.action?"
                            + "sessionID="
                            + getIntent().getExtras().getString("sessionID")
                            + "&topicUserID="
                            + getSharedPreferences("PD", Context.MODE_PRIVATE)
                            .getString("cust_userId", "");
                    intent.putExtra("url", url);
                    startActivity(intent);
                } else if (moreList.get(index).get("detailName").equals("成员信息")) {

                    Intent friendsIntent = new Intent(MyCircleBBSActivity.this,
                            CircleFriendsActivity.class);
                    friendsIntent.putExtra("sessionID", sessionID);
                    friendsIntent.putExtra("userID", userID);
                    startActivity(friendsIntent);
                } else if (moreList.get(index).get("detailName").equals("管理成员")) {
                    Intent meIntent = new Intent(MyCircleBBSActivity.this,
                            MemberManagerActivity.class);
                    // These screens receive the circle id under the key sessionIdC rather than
                    // sessionID.
                    meIntent.putExtra("sessionIdC",sessionID);
                    startActivity(meIntent);
                } else if (moreList.get(index).get("detailName").equals("修改圈子")) {
                    Intent modifiIntent = new Intent(MyCircleBBSActivity.this,
                            ModificationActivity.class);
                    modifiIntent.putExtra("topname", "圈子修改");
                    // flag true opens the modify form; the info entry below reuses the same screen
                    // with flag false.
                    modifiIntent.putExtra("flag", true);
                    modifiIntent.putExtra("sessionIdC", sessionID);
                    startActivity(modifiIntent);
                } else if (moreList.get(index).get("detailName").equals("圈子信息")) {
                    Intent modifiIntent = new Intent(MyCircleBBSActivity.this,
                            ModificationActivity.class);
                    modifiIntent.putExtra("topname", "圈子信息");
                    modifiIntent.putExtra("flag", false);
                    modifiIntent.putExtra("sessionIdC", sessionID);

                    startActivity(modifiIntent);
                } else if (moreList.get(index).get("detailName").equals("取消关注")) {
                    upData();
                }
            }
        });
        // Measuring with unspecified size gives the list's natural width, which becomes the popup
        // width; the height wraps the content.
        lvPopupList.measure(0, 0);
        pwMyPopWindow.setWidth(lvPopupList.getMeasuredWidth());
        pwMyPopWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // With a background set and outside touch enabled, a tap outside the popup dismisses it.
        pwMyPopWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.bg_popupwindow));
        pwMyPopWindow.setOutsideTouchable(true);
    }

    /**
     * 初始化ListView所要显示的数据
     */
    private void initPopListData() {
        // 重复调用时避免菜单项重复
        moreList.clear();
        Map<String, String> map = new HashMap<String, String>();

        // Owner check: when the circle's userID equals the stored cust_userId the menu gets five
        // management entries, otherwise it gets three entries ending with unfollow.
        if (userID.equals(getSharedPreferences("PD", Context.MODE_PRIVATE)
                .getString("cust_userId", ""))) {
            row = 5;
            map.put("detailName", "发布信息");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "成员信息");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "管理成员");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "修改圈子");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "圈子信息");
            moreList.add(map);
        } else {
            row = 4;
            map.put("detailName", "发布信息");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "成员信息");
            moreList.add(map);
            map = new HashMap<String, String>();
            map.put("detailName", "取消关注");
            moreList.add(map);

        }

    }

    /**
     * 取消关注方法
     */
    public void upData() {
        // dataMap is a field, so repeated unfollow calls overwrite the same two keys.
        dataMap.put("sessionID", sessionID);
        dataMap.put("userID", getSharedPreferences("PD", Context.MODE_PRIVATE)
                .getString("cust_userId", ""));
        final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A success toast appears only for a true result; the worker sends false when the
                // request throws.
                Boolean state = (Boolean) msg.obj;
                if (state) {
                    Toast.makeText(MyCircleBBSActivity.this, "取消成功",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MyCircleBBSActivity.this, "取消失败,请检查你的网络",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        new Thread(new Runnable() {
            public void run() {
                String orderurl = "http://app.example/service/bBSSessionAction!deleteCircleRelation.action";
                try {
                    handler.sendMessage(handler.obtainMessage(0,
                            HttpUtil.submitDataByDoPost(dataMap, orderurl)));

                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendMessage(handler.obtainMessage(0, false));
                }
            }
        }).start();
    }

    /**
     * 为ListView的更新作准备
     */
    private void onLoad() {
        // Ends both the pull-down and pull-up indicators and stamps the refresh time as HH:mm:ss.
        // It runs right after initData starts its request, so the indicators stop before the
        // response arrives.
        listView.stopRefresh();
        listView.stopLoadMore();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        long now = System.currentTimeMillis();
        String current_time = sdf.format(now);
        listView.setRefreshTime(current_time, now);

    }

    @Override
    public void onRefresh() {
        // After a one-second delay, clears both parallel lists and resets page, so initData
        // requests page 1 and the handler attaches the adapter again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dataList.clear();
                itemEntities.clear();
                page = 0;
                initData();
                onLoad();
            }

        }, 1000);
    }

    @Override
    public void onLoadMore() {
        // After a one-second delay, requests the next page; new rows are appended to the lists the
        // adapter already shows.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                initData();
                onLoad();
            }
        }, 1000);
    }

}
