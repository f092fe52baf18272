/*
 * Fetches the sessions of one fixed category on a worker thread and shows each session's name and
 * statement in a two-line list. The main-thread Handler parses the response into particularslist
 * and sets a SimpleAdapter, or shows a toast when parsing fails.
 */
package com.garnevio.shouqilianmeng.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garnevio.shouqilianmeng.R;
import com.garnevio.shouqilianmeng.utility.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * class:详情页面
 *
 */
public class ParticularsActivity extends Activity{
	private ListView particulars;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_particulars);
		initView();
		initData();
	}

	private void initView() {
		particulars = findViewById(R.id.particulars_list);

	}
	
	/**
	 * Rows keyed sessionName, statement and sessionID; only the first two are displayed.
	 */
	ArrayList<HashMap<String, String>> particularslist = new ArrayList<HashMap<String, String>>();

	private void initData() {
				 @SuppressLint("HandlerLeak") 
				Handler handler = new Handler() {
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						try {
							String infojson = (String) msg.obj;
							parseJsonBBS(infojson);
							// The adapter is set inside the same try as parsing, so a parse
							// failure leaves the list unset and shows the toast instead.
							particulars.setAdapter(new SimpleAdapter(ParticularsActivity.this,
									particularslist, android.R.layout.simple_list_item_2,
									new String[] { "sessionName", "statement" },
									new int[] { android.R.id.text1, android.R.id.text2 }));
						} catch (Throwable e) {
							e.printStackTrace();
							Toast.makeText(ParticularsActivity.this, "加载失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				};

			new Thread() {
		
				public void run() {
					
				
				// The blocking request runs off the main thread, and its response string reaches
				// the handler as msg.obj.
				handler.sendMessage(handler.obtainMessage(0,
						HttpUtil.queryStringForPost(
								"http://app.example/service/bBSSessionAction!datagridUI.action?categoryID=5d02c374-5391-400f-8f83-2db46d83859f")));
			}
		}.start();
}	

		/**
		 * Needs a rows array whose entries all carry the three keys; a missing key throws to the
		 * handler's catch. Parsed rows are appended to particularslist.
		 */
		protected void parseJsonBBS(String infojson) throws Throwable {
			JSONObject json = new JSONObject(infojson);

			JSONArray array = json.getJSONArray("rows");
			for (int i = 0; i < array.length(); i++) {
				HashMap<String, String> map = new HashMap<String, String>();
				JSONObject jsonObj = array.getJSONObject(i);
				map.put("sessionName", jsonObj.getString("sessionName"));
				map.put("statement", jsonObj.getString("statement"));
				map.put("sessionID", jsonObj.getString("sessionID"));

				particularslist.add(map);
			}
		}

		public void back(View view) {
			this.finish();
		}

}
