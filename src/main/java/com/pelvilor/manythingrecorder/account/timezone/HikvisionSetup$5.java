package com.pelvilor.manythingrecorder.account.timezone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final class HikvisionSetup$5
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$5(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HttpClient httpclient = setup.client;
            HttpClient.HttpResponse response = HttpClient.parseResponse(s);
            try
            {
                // A single AdminAccessProtocol element is not an array, so this throws and no port
                // is updated.
                JSONArray protocols = XML.toJSONObject(response.body).getJSONObject("AdminAccessProtocolList")
                    .getJSONArray("AdminAccessProtocol");
                for (int i = 0; i < protocols.length(); i++)
                {
                    JSONObject jsonobject = (JSONObject) protocols.get(i);
                    if (jsonobject.has("protocol") && jsonobject.has("portNo"))
                    {
                        if (jsonobject.getString("protocol").equals("HTTP"))
                        {
                            // optInt gives 0 when portNo is not numeric.
                            setup.account.httpPort = jsonobject.optInt("portNo");
                        }
                        if (jsonobject.getString("protocol").equals("RTSP"))
                        {
                            setup.account.rtspPort = jsonobject.optInt("portNo");
                        }
                    }
                }
            }
            catch (JSONException jsException)
            {
                jsException.toString();
            }
            // Reached even after a parse error, with the ports at their previous values.
            HikvisionSetup.readNetworkSettings(setup);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
