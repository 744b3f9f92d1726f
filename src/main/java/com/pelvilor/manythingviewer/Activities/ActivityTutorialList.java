/*
 * Lists tutorial videos read from a remote JSON array and opens ActivityVideoPlayer with the
 * tapped video's "url". onCreate runs a VideoListLoader task on its own executor. onPreExecute
 * shows a dialog, and doInBackground parses each array entry into a VideoItem in the task's
 * private list. onPostExecute, on the UI thread, appends that list to videos and resets the
 * adapter. videos is shared by the adapter and the click handler and is only modified in
 * onPostExecute.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvilor.manythingviewer.Classes.Analytics;
import com.pelvilor.manythingviewer.Classes.JsonRequests;
import com.pelvilor.manythingviewer.Classes.VideoItem;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.manythingviewer.adapters.VideoListAdapter;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTutorialList extends BaseActivity {

	private static final String TAG19 = ActivityTutorialList.class.getSimpleName();
	private final ArrayList<VideoItem> videos = new ArrayList<VideoItem>();
	private final JsonRequests videoRequester = new JsonRequests();
	private VideoListAdapter adapter;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean isPortraitEnforced = enforcePortraitIfRequired();
		super.onCreate(savedInstanceState);
		if (isPortraitEnforced) return;
		setContentView(R.layout.activity_screen_tutorial_list);
		final HeaderBar header = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
		header.setCenterTextVisibility(View.VISIBLE);
		final TextView centerText = header.centerText;
		listView = (ListView) findViewById(R.id.custom_list);
		centerText.setText(R.string.tutorial_videos);

		// The pool is 60 core and 80 max threads with a 10 second keep-alive and a queue of 80,
		// but it receives only this one task. shutdown() lets the submitted task finish while
		// refusing new work, so the threads end afterwards.
		final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
				80);
		final ThreadPoolExecutor executor = new ThreadPoolExecutor(60, 80, 10, TimeUnit.SECONDS, workQueue);

		final VideoListLoader loader = new VideoListLoader();
		loader.executeOnExecutor(executor);
		executor.shutdown();

		// add a custom list
		adapter = new VideoListAdapter(this, videos);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapter, View view, final int position, long id) {
				Analytics.logButtonClick("tutorial_videos_video_b");
				Intent i = new Intent(ActivityTutorialList.this, ActivityVideoPlayer.class);
				// position indexes videos directly, which holds because the adapter was built on
				// this same list.
				i.putExtra("url", videos.get(position).url);
				startActivity(i);
			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	private final class VideoListLoader extends AsyncTask<String, Void, String> {

		/**
		 * Filled on the background thread and handed to videos only in onPostExecute, so the
		 * adapter's list is never changed off the UI thread.
		 */
		private final ArrayList<VideoItem> loaded = new ArrayList<VideoItem>();

		@Override
		protected String doInBackground(String... params) {
			// fetchVideos always returns null; onPostExecute ignores the result and reads loaded
			// instead.
			final String data = fetchVideos();
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Closes the dialog opened in onPreExecute, then appends the parsed items.
			dismissDialog();
			videos.addAll(loaded);
			// Setting the same adapter again makes the ListView re-read videos and show the new
			// rows.
			listView.setAdapter(adapter);

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog("","",3);
		}

		private String fetchVideos() {
			final String url = "https://cdn.acme.example/!assets/videos/tutorialVideosAndroid1_0_0.json";
			final ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			try {

				// Every array element needs string fields "url", "image", "title" and "runTime".
				// getString throws on a missing one, which ends the loop at that element. For
				// example, if the third entry lacks "title", only the first two videos appear. A
				// failed request or a non-array response leaves the list empty.
				final String response = videoRequester.sendRequest(url, data, "GET", "", null);
				final JSONArray jArray = new JSONArray(response);

				for (int i = 0; i < jArray.length(); i++) {
					final JSONObject jObject = jArray.getJSONObject(i);
					final String videoUrl = jObject.getString("url");
					final String videoThumnailUrl = jObject.getString("image");
					final String videoTitle = jObject.getString("title");
					final String videoLength = jObject.getString("runTime");
					VideoItem video = new VideoItem(videoUrl, videoThumnailUrl, videoTitle, videoLength);
					loaded.add(video);
				}
			} catch (Exception e) {
				// on failure the list keeps whatever was loaded so far
			}
			return null;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Analytics.logButtonClick("tutorial_videos_back_b");
	}

}
