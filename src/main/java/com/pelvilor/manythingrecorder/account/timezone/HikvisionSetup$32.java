package com.pelvilor.manythingrecorder.account.timezone;

/**
 * After a successful request, waits 5 s and then starts the app with the id captured at
 * construction.
 */
final class HikvisionSetup$32
    implements TextCallback
{

    final HikvisionSetup setup;
    final int appId;

    HikvisionSetup$32(HikvisionSetup setup, int i)
    {
        this.setup = setup;
        appId = i;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            try
            {
                Thread.sleep(5000L);
            }
            catch (InterruptedException interruptedexception) { }
            HikvisionSetup.startApp(setup, appId);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
