/*
 * Collects a title and body for a new text-only post and submits them to the URL passed in the
 * launching intent's url extra. The submission runs on a worker thread, and the result is shown as
 * a toast through a main-thread Handler.
 */
package com.garnevio.shouqilianmeng.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garnevio.shouqilianmeng.R;
import com.garnevio.shouqilianmeng.utility.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 无图的帖子内容
 *
 */
public class NopicturePostContentActivity extends Activity {

    private EditText title;
    private EditText content;

    public void initView() {
        title = findViewById(R.id.circle_bbs_title);
        content = findViewById(R.id.circle_add_content);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nopicture_post_content);
        initView();
    }

    /**
     * Stays null until a submission with both fields filled; doPostBBS uses that to decide whether
     * to close.
     */
    Map<String, String> dataMap;

    // 无图的提交数据
    public void upData() {

        String addTitles = title.getText().toString();
        String addContents = content.getText().toString();
        // Both fields must be non-empty; otherwise nothing is sent and a toast asks for them.
        if (!"".equals(addTitles) && !"".equals(addContents)) {
            dataMap = new HashMap<String, String>();
            dataMap.put("title", addTitles);
            dataMap.put("content", addContents);
            // author is the user id stored in the PD preferences, or an empty string if none is
            // stored.
            dataMap.put("author", getSharedPreferences("PD",
                    Context.MODE_PRIVATE).getString("cust_userId", ""));
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Boolean state = (Boolean) msg.obj;
                    if (state) {
                        Toast.makeText(NopicturePostContentActivity.this, "成功发送",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NopicturePostContentActivity.this, "上传失败",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            new Thread(new Runnable() {
                // 执行耗时操作，还和声明Handler的在不同的线程中。
                public void run() {
                    try {
                        // The target URL comes from the launching intent, so this screen posts to
                        // whatever address its caller built.
                        String url = getIntent().getExtras().getString("url");
                        handler.sendMessage(handler.obtainMessage(0,
                                HttpUtil.submitDataByDoPost(dataMap, url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A thrown request is reported as false, which shows the failure toast.
                        handler.sendMessage(handler.obtainMessage(0, false));
                    }
                }
            }).start();
        } else {
            Toast.makeText(this, "内容（标题）不能为空", Toast.LENGTH_SHORT).show();
        }

    }

    public void back(View view) {
        finish();
    }

    /**
     * Closes the screen right after starting a valid upload, without waiting for the response; an
     * empty field keeps it open because dataMap stays null.
     */
    public void doPostBBS(View view) {
        upData();
        if (dataMap != null) {
            finish();
        }
    }
}
