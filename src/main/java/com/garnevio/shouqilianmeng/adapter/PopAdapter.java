/*
 * Shows a list of string maps as one-line rows in the platform's simple_list_item_1 layout, with
 * each row's text taken from the map's detailName value.
 */
package com.garnevio.shouqilianmeng.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 更多操作弹出菜单
 *
 */
public class PopAdapter extends BaseAdapter {
    private Context context;
    private List<Map<String, String>> list;

    public PopAdapter(Context context, List<Map<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(list.get(position).get("detailName"));
        return convertView;
    }
}
