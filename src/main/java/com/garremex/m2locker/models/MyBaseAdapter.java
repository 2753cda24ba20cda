/*
 * Turns a list of string maps, keyed "type", "name", "phone", "bd" and "time", into user rows.
 * Each row's time button opens TimeActivity for that user. Each row's delete button builds a
 * delete command from the row's address and passes it to ListActivity.
 */
package com.garremex.m2locker.models;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garremex.m2locker.GeneralDefine;
import com.garremex.m2locker.ListActivity;
import com.garremex.m2locker.R;
import com.garremex.m2locker.TimeActivity;
import com.garremex.m2locker.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The user list's rows: type icon, name, phone and address, and the time and delete buttons that
 * ListActivity shows on the tapped row.
 */
public class MyBaseAdapter extends BaseAdapter {
	/**
	 * This is the caller's own list, so clear and add change it as well.
	 */
	private ArrayList<HashMap<String, String>> list;

	public MyBaseAdapter(ArrayList<HashMap<String, String>> list) {
		this.list = list;
	}

	/**
	 * Calling notifyDataSetChanged after each change makes the ListView rebuild its rows.
	 */
	public void clear() {
		list.clear();
		notifyDataSetChanged();
	}

	public void add(HashMap<String, String> item) {
		list.add(item);
		notifyDataSetChanged();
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
		// A new row each time, so that its buttons start hidden.
		View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.mylistview, parent, false);
		final HashMap<String, String> item = list.get(position);

		int icon;
		// A switch on a String needs a non-null "type". Any value other than "1" to "4" gets the
		// non-user icon.
		switch (item.get("type")) {
			case "1": icon = R.drawable.icon_master; break;
			case "2": icon = R.drawable.icon_backup; break;
			case "3": icon = R.drawable.icon_controller; break;
			case "4": icon = R.drawable.icon_user; break;
			default: icon = R.drawable.icon_nonuser; break;
		}
		((ImageView) row.findViewById(R.id.imageView1)).setImageResource(icon);
		((TextView) row.findViewById(R.id.textView1)).setText(item.get("name"));
		((TextView) row.findViewById(R.id.textView2)).setText(item.get("phone"));
		((TextView) row.findViewById(R.id.textView3)).setText(item.get("bd"));

		row.findViewById(R.id.imageButton1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeActivity.startActivity(item.get("bd"), item.get("time"));
			}
		});
		row.findViewById(R.id.imageButton2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, bd "01:02:03:04:05:06" gives CMD_DEL followed by {1, 2, 3, 4, 5,
				// 6}.
				byte[] b = Utils.btyeArrayCombine(GeneralDefine.CMD_DEL, Utils.hexToByteArray(item.get("bd").replace(":", "")));
				// The command is not written here. It goes to ListActivity together with the row's
				// phone number.
				ListActivity.getInstance().dialogDeleteUser(b, item.get("phone"));
			}
		});
		return row;
	}
}
