package com.pelvilor.manythingrecorder.account.timezone;

final class HikvisionSetup$9
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$9(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        // The result is ignored, and neither outcome leads to a further step.
        HikvisionSetup.isSuccessResponse(s);
    }
}
