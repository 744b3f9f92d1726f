package com.pelvilor.manythingrecorder.account.timezone;

final class HikvisionSetup$33
    implements TextCallback
{

    final HikvisionSetup setup;
    final int appId;

    HikvisionSetup$33(HikvisionSetup setup, int i)
    {
        this.setup = setup;
        appId = i;
    }

    @Override
    public final void onResult(String s)
    {
        // On success: stop every app, wait 3 s, then enable the captured app with both flags set.
        // An interruption does not skip the enable.
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HikvisionSetup.stopAllApps(setup);
            try
            {
                Thread.sleep(3000L);
            }
            catch (InterruptedException interruptedexception)
            {
                interruptedexception.toString();
            }
            HikvisionSetup.setAppEnabled(setup, appId, true, true);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
