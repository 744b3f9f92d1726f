package com.pelvilor.manythingrecorder.account.timezone;

import java.util.HashMap;

import org.json.JSONException;
import org.json.XML;

/**
 * Reads one interface config, rewrites static addressing to dynamic, and PUTs it back to the same
 * url. The counters are shared by all such requests.
 */
final class HikvisionSetup$37
    implements TextCallback
{

    final HikvisionSetup setup;
    final HikvisionSetup.Counter counter;
    final String url;
    final HikvisionSetup.Counter total;

    HikvisionSetup$37(HikvisionSetup setup, HikvisionSetup.Counter counter1, String s, HikvisionSetup.Counter counter2)
    {
        this.setup = setup;
        counter = counter1;
        url = s;
        total = counter2;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            // Counted when the read succeeds, before the PUT is answered. Each PUT reply then
            // compares reads done so far against the total.
            counter.count++;
            HttpClient httpclient = setup.client;
            HttpClient.HttpResponse response = HttpClient.parseResponse(s);
            // Only this exact tag text is changed. Other spacing or case is left as it is.
            response.body = response.body.replaceAll("<addressingType>static</addressingType>", "<addressingType>dynamic</addressingType>");
            HashMap<String, String> hashmap = new HashMap<>();
            hashmap.put("Content-Length", Integer.toString(response.body.length()));
            hashmap.put("Content-Type", "application/xml");
            setup.client.send("PUT", url, hashmap, response.body, new TextCallback() {

                @Override
                public final void onResult(String s)
                {
                    if (HikvisionSetup.isSuccessResponse(s))
                    {
                        HttpClient httpclient = setup.client;
                        HttpClient.HttpResponse response = HttpClient.parseResponse(s);
                        try
                        {
                            // optString yields "" when absent. Any code other than "ok" or
                            // "rebootRequired" neither finishes nor reports a failure.
                            String subStatusCode = XML.toJSONObject(response.body).getJSONObject("ResponseStatus").optString("subStatusCode");
                            if (subStatusCode != null)
                            {
                                if ("ok".equals(subStatusCode))
                                {
                                    if (counter.count >= total.count)
                                    {
                                        HikvisionSetup.finishSetup(setup);
                                    }
                                } else
                                if ("rebootRequired".equals(subStatusCode))
                                {
                                    // A reboot-required reply marks the account new before the
                                    // completion check.
                                    setup.account.isNewAccount = true;
                                    if (counter.count >= total.count)
                                    {
                                        HikvisionSetup.finishSetup(setup);
                                    }
                                }
                            }
                        }
                        catch (JSONException jsException)
                        {
                            HikvisionSetup.reportFailure(setup, jsException.toString());
                        }
                    } else
                    {
                        HikvisionSetup.reportFailure(setup, s);
                    }
                }
            });
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
