package com.pelvilor.manythingrecorder.account.timezone;

/**
 * On success, moves on to reading device info. Otherwise reports the raw response.
 */
final class HikvisionSetup$38
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$38(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HikvisionSetup.readDeviceInfo(setup);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
