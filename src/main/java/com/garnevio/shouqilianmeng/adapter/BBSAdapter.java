/*
 * Builds one list row per string map from the item_bbs layout and fills three text views with the
 * map's title, content and createDateStr values. Count and items are read live from the stored
 * list on each call, so changes to that list show up the next time the list view asks for its
 * rows.
 */
package com.garnevio.shouqilianmeng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garnevio.shouqilianmeng.R;
import com.garnevio.shouqilianmeng.entity.ItemEntity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 圈子帖子列表
 *
 */
public class BBSAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> dataList;

    public BBSAdapter(Context context, ArrayList<HashMap<String, String>> dataList,
                      ArrayList<ItemEntity> itemEntities, boolean flag) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id changes when rows are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; all three texts are overwritten below, so no stale
        // text remains. A missing key gives null, which a TextView shows as empty text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_bbs, parent, false);
        }
        HashMap<String, String> map = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.bbs_title)).setText(map.get("title"));
        ((TextView) convertView.findViewById(R.id.bbs_content)).setText(map.get("content"));
        ((TextView) convertView.findViewById(R.id.bbs_date)).setText(map.get("createDateStr"));
        return convertView;
    }
}
