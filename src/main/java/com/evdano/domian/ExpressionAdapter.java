package com.evdano.domian;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.Map;

/**
 * 表情列表的图片网格
 */
public class ExpressionAdapter extends BaseAdapter {

	private Context context;
	private List<Map<String, Object>> expressionList;

	public ExpressionAdapter(Context context, List<Map<String, Object>> expressionList) {
		this.context = context;
		this.expressionList = expressionList;
	}

	public int getCount() {
		return expressionList.size();
	}

	public Object getItem(int position) {
		return expressionList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
		view.setImageDrawable((Drawable) expressionList.get(position).get("drawable"));
		return view;
	}
}
