package com.pelvilor.manythingrecorder.account.timezone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Handles the app list read. It restarts or stops "Manyrescue" and disables "Manyhelper" and
 * "Pelvilor". The missing-app failure is raised whenever no "Manyrescue" entry was seen.
 */
final class HikvisionSetup$31
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$31(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        // Also stays false when the request fails, so a failed response is reported twice: once
        // raw, once as the missing-app message.
        boolean foundApp = false;
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HttpClient httpclient = setup.client;
            HttpClient.HttpResponse response = HttpClient.parseResponse(s);
            try
            {
                JSONObject root = XML.toJSONObject(response.body);
                JSONArray jsonArray = new JSONArray();
                try
                {
                    // One App element converts to a JSON object and several convert to an array.
                    // getJSONObject throws on the array form, which sends control to the fallback.
                    jsonArray.put(root.getJSONObject("AppList").getJSONObject("App"));
                }
                catch (Exception exception)
                {
                    // several apps come as an array instead of a single object
                    try
                    {
                        // If neither form is present, the list stays empty and the loop does
                        // nothing, so foundApp stays false.
                        jsonArray = root.getJSONObject("AppList").getJSONArray("App");
                    }
                    catch (Exception arrayException)
                    {
                        (new StringBuilder("Couldn't obtain App array. ")).append(arrayException.toString());
                    }
                }
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    jsonObject.toString();
                    // A missing id, packageName or runStatus throws JSONException. That ends the
                    // loop, and the failure is reported below.
                    int appId = jsonObject.getInt("id");
                    String packageName = jsonObject.getString("packageName");
                    boolean running = jsonObject.getBoolean("runStatus");
                    String.format("appId: %s, appName: %s, running: %s", Integer.valueOf(appId), packageName, Boolean.valueOf(running));
                    if ("Manyrescue".equals(packageName))
                    {
                        // A running app is started again after 5 s. A stopped one is stopped after
                        // 2 s. An interrupted sleep still goes on to the call.
                        if (running)
                        {
                            try
                            {
                                Thread.sleep(5000L);
                            }
                            catch (InterruptedException interruptedException) { }
                            HikvisionSetup.startApp(setup, appId);
                        } else
                        {
                            try
                            {
                                Thread.sleep(2000L);
                            }
                            catch (InterruptedException interruptedException) { }
                            HikvisionSetup.stopApp(setup, appId);
                        }
                        foundApp = true;
                    }
                    if ("Manyhelper".equals(packageName) || "Pelvilor".equals(packageName))
                    {
                        // Both flags false: no field clearing and no error report for these
                        // packages.
                        HikvisionSetup.setAppEnabled(setup, appId, false, false);
                    }
                }
            }
            catch (JSONException jsonException)
            {
                HikvisionSetup.reportFailure(setup, jsonException.toString());
            }
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
        }
        if (!foundApp)
        {
            HikvisionSetup.reportFailure(setup, (new StringBuilder("Manyrescue app not present when trying to launch it: ")).append(s).toString());
        }
    }
}
