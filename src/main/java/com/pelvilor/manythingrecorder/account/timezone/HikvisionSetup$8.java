package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final class HikvisionSetup$8
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$8(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        // A failed request or a parse error is ignored here, and the wait-and-resume below still
        // runs.
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HttpClient httpclient = setup.client;
            HttpClient.HttpResponse response = HttpClient.parseResponse(s);
            try
            {
                JSONObject root = XML.toJSONObject(response.body);
                JSONArray apps = new JSONArray();
                try
                {
                    apps.put(root.getJSONObject("AppList").getJSONObject("App"));
                }
                catch (Exception exception1)
                {
                    // several apps come as an array instead of a single object
                    try
                    {
                        apps = root.getJSONObject("AppList").getJSONArray("App");
                    }
                    catch (Exception arrayException)
                    {
                        (new StringBuilder("Couldn't obtain App array. ")).append(arrayException.toString());
                    }
                }
                for (int i = 0; i < apps.length(); i++)
                {
                    JSONObject jsonobject = apps.getJSONObject(i);
                    jsonobject.toString();
                    int j = jsonobject.getInt("id");
                    String packageName = jsonobject.getString("packageName");
                    boolean flag = jsonobject.getBoolean("runStatus");
                    String.format("appId: %s, appName: %s, running: %s", Integer.valueOf(j), packageName, Boolean.valueOf(flag));
                    // Only running "Pelvilor" or "Manyhelper" entries are handed on. Entries
                    // parsed before a JSON error are still handled.
                    if (("Pelvilor".equals(packageName) || "Manyhelper".equals(packageName)) && flag)
                    {
                        HikvisionSetup.handleRunningApp(setup, j);
                    }
                }

            }
            catch (JSONException jsException) { }
        }
        HikvisionSetup.setStatus(setup, AppUtils.getStringOrEmpty(setup.recorder, R.string.waiting), 31);
        try
        {
            // Always waits 5 s before resuming, whatever the response was.
            Thread.sleep(5000L);
        }
        catch (InterruptedException interruptedException)
        {
            interruptedException.printStackTrace();
        }
        HikvisionSetup.resumeSetup(setup);
    }
}
