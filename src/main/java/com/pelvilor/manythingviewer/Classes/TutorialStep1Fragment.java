/*
 * First tutorial page: sets fonts on its two text views and fills a list with camera URIs read
 * from a remote JSON file. LoadCamerasTask runs loadCameras off the UI thread, which clears and
 * refills cameraModels by walking supportedCameras, then each brand, then each model's URI array.
 * onPostExecute wraps cameraModels in StableIdAdapter and attaches it to listView. listView is
 * assigned before the task starts because onPostExecute uses it.
 */
package com.pelvilor.manythingviewer.Classes;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvilor.manythingviewer.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class TutorialStep1Fragment extends android.support.v4.app.Fragment {
  private final static String TAG = TutorialStep1Fragment.class.getSimpleName ();

  private TextView titleView;
  private TextView subtitleView;

  private final ArrayList<String> cameraModels = new ArrayList<String> ();
  private final JsonRequests apiClient = new JsonRequests ();

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    ViewGroup rootView = (ViewGroup) inflater.inflate (
      R.layout.fragment_tutorial_step_1, container, false);
    // Font assets are loaded from the activity each time the view is created.
    Typeface mediumFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans500/MuseoSans500.otf");
    Typeface lightFont = Typeface.createFromAsset (getActivity ().getAssets (),
      "fonts/MuseoSans300/MuseoSans300.otf");
    titleView = (TextView) rootView.findViewById (R.id.tutorialStep1TextView1);
    titleView.setTypeface (mediumFont);
    subtitleView = (TextView) rootView.findViewById (R.id.tutorialStep1TextView2);
    subtitleView.setTypeface (lightFont);

    listView = (ListView) rootView.findViewById (R.id.listView1);
    // Started only after listView is found, since the task's completion sets its adapter.
    new LoadCamerasTask ().execute (new String[0]);
    return rootView;
  }

  @Override
  public void onDestroyView ()
  {
    super.onDestroyView ();
  }

  private ListView listView;
  private StableIdAdapter adapter;
  private final class LoadCamerasTask extends AsyncTask
  {
    @Override
    protected Object doInBackground (Object[] params) {
      return loadCameras ();
    }

    @Override
    protected void onPostExecute (Object result) {
      // If the fragment has detached by then, the result is dropped and no views are touched.
      if (getActivity () == null) {
        return;
      }
      adapter = new StableIdAdapter (getActivity (), cameraModels);
      listView.setAdapter (adapter);
    }

    @Override
    protected void onPreExecute ()
    {
      super.onPreExecute ();
    }

    private String loadCameras ()
    {
      String responseData = null;
      List<NameValuePair> postData = new ArrayList<NameValuePair>();
      // Cleared first so that a repeated load does not duplicate entries; if parsing fails midway,
      // the list keeps what was added before the failure.
      cameraModels.clear ();
      try {
        JsonRequests apiClient = TutorialStep1Fragment.this.apiClient;
        JSONObject object = apiClient.getJson (
          "https://cdn.camera-vendor.example/ipcams/ipcams.json", postData);
        JSONObject cameras = object.getJSONObject ("supportedCameras");

        Iterator<String> brands = cameras.keys ();
        while (brands.hasNext ())
        {
          String brand = brands.next ();
          JSONObject models = cameras.getJSONObject (brand);

          Iterator<String> modelKeys = models.keys ();

          while (modelKeys.hasNext ())
          {
            String model = modelKeys.next ();
            JSONArray modelUris = models.getJSONArray (model);
            for (int i = 0; i < modelUris.length (); i++)
            {
              String.format ("Adding: %s %s %s", brand, model, modelUris.getString (i));
              // URIs are flattened in key order, e.g. {"A":{"m1":["u1","u2"]}} adds u1 and then
              // u2.
              cameraModels.add (modelUris.getString (i));
            }
          }
        }
      } catch (Exception e) {
        // Any exception ends loading silently, and the list shows whatever was gathered.
        e.getMessage ();
      }
      // The returned value stays null, and onPostExecute does not read it.
      return responseData;
    }
  }

  private final class StableIdAdapter extends ArrayAdapter<String>
  {
    /**
     * Maps each item string to an index and backs getItemId.
     */
    HashMap<String, Integer> mIdMap = new HashMap<String, Integer> ();
    public StableIdAdapter (Context context, List<String> objects)
    {
      super (context, android.R.layout.simple_list_item_1, objects);
      for (int i = 0; i < objects.size (); i++)
      {
        // A repeated URI keeps the index of its last occurrence, e.g. [a,b,a] maps a to 2.
        mIdMap.put (objects.get (i), i);
      }
    }

    @Override
    public long getItemId (int position)
    {
      String item = getItem (position);
      // The id comes from the map built at construction, so it follows the item's text rather than
      // its current position.
      return mIdMap.get (item);
    }

    @Override
    public boolean hasStableIds ()
    {
      // Tells the ListView that ids from getItemId identify items across data changes.
      return true;
    }
  }
}
