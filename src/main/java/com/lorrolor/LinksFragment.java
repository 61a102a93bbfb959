/*
 * Builds a bare ListView and asks RetrieveFeedTask for the links JSON at R.string.url_getLinks,
 * with the USERID and USERNAME placeholders filled from resources. When the task completes, it
 * rebuilds two parallel lists: titles are shown and urls are opened by position. onPageSelected
 * sets the title from the OWNER_LINKS_LABEL preference.
 */
package com.lorrolor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/* The owner's links (R.string.url_getLinks: {"links": [{"title", "url"}]}); a tap opens one. */
public class LinksFragment extends Fragment implements RetrieveFeedTask.RetrieveFeedTaskDelegate {
	private ListView listView;
	/**
	 * Kept index-aligned with urls: entry i of each list comes from the same JSON object, and the
	 * tap handler depends on that.
	 */
	private final List<String> titles = new ArrayList<>();
	private final List<String> urls = new ArrayList<>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ListView(getActivity());
		listView.setOnItemClickListener((parent, view, position, id) ->
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position)))));
		refresh();
		return listView;
	}

	public void refresh() {
		String url = getResources().getString(R.string.url_getLinks)
				.replace("USERID", getResources().getString(R.string.userid))
				.replace("USERNAME", getResources().getString(R.string.username));
		new RetrieveFeedTask(this, getActivity(), "", "", "links.json").execute(url);
	}

	@Override
	public void retrieveFeedComplete(String result) {
		// Both lists are emptied first so that a second refresh does not duplicate entries.
		titles.clear();
		urls.clear();
		// On a JSONException, the links read before it stay and are still shown.
		try {
			JSONArray links = new JSONObject(result).getJSONArray("links");
			for (int i = 0; i < links.length(); i++) {
				titles.add(links.getJSONObject(i).getString("title"));
				urls.add(links.getJSONObject(i).getString("url"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The fragment may be detached when the task finishes; then no adapter is set.
		if (getActivity() != null)
			listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
	}

	public void onPageSelected() {
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("OWNER_LINKS_LABEL", ""));
	}
}
