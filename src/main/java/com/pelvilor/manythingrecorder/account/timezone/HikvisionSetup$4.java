package com.pelvilor.manythingrecorder.account.timezone;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final class HikvisionSetup$4
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$4(HikvisionSetup setup)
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
                JSONObject openPlatformCap = XML.toJSONObject(response.body).getJSONObject("DeviceCap")
                    .getJSONObject("OpenPlatformCap");
                // Each capability is parsed in its own try. A missing section leaves that field
                // unchanged without affecting the other.
                setup.started = openPlatformCap.getBoolean("isSupportOpenPlatform");
            }
            catch (JSONException jsException)
            {
                jsException.toString();
            }
            try
            {
                JSONObject audioCap = XML.toJSONObject(response.body).getJSONObject("DeviceCap").getJSONObject("SysCap")
                    .getJSONObject("AudioCap");
                setup.account.autoReconnect = Integer.parseInt(audioCap.getString("audioInputNums")) > 0;
            }
            catch (JSONException jsException)
            {
                jsException.toString();
            }
            // Reached whether or not either capability could be parsed.
            HikvisionSetup.readAudioInfo(setup);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
