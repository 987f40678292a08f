/*
 * Shows the titles of three audio screens in a simple list and starts the matching screen when a
 * row is tapped. The titles array and the screens array are parallel: the tapped row's position
 * indexes both, so they must name the screens in the same order.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Home and launcher: lists the three audio lists by title and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity {
	private static final Class<?>[] screens = {
		Audioplayer_1590155280_11b42aaec4.class,
		Audioplayer_1590155282_52e6244886.class,
		Audioplayer_1590155284_8cf8b47c67.class
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);

		String[] titles = {
			getString(R.string.Audioplayer_1590155280_11b42aaec4_activity_title),
			getString(R.string.Audioplayer_1590155282_52e6244886_activity_title),
			getString(R.string.Audioplayer_1590155284_8cf8b47c67_activity_title)
		};
		// The home layout must contain a ListView with the id android.R.id.list, or findViewById
		// returns null and the next line throws.
		ListView list = (ListView)findViewById(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the adapter row, which is also the index into titles and so into
				// screens.
				startActivity(new Intent(HomeActivity.this, screens[position]));
			}
		});
	}
}
