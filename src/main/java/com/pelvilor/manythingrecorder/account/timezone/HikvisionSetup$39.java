package com.pelvilor.manythingrecorder.account.timezone;

/**
 * On success, moves on to reading device capabilities. Otherwise reports the raw response.
 */
final class HikvisionSetup$39
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$39(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            HikvisionSetup.readDeviceCaps(setup);
            return;
        } else
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
