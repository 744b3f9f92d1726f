package com.pelvilor.manythingrecorder.account.timezone;

/**
 * Result handler for enabling an app. "finish" clears transient fields on success. "reportErrors"
 * decides whether a failure is reported.
 */
final class HikvisionSetup$35
    implements TextCallback
{

    final HikvisionSetup setup;
    final boolean finish;
    final boolean reportErrors;

    HikvisionSetup$35(HikvisionSetup setup, boolean flag, boolean flag1)
    {
        this.setup = setup;
        finish = flag;
        reportErrors = flag1;
    }

    @Override
    public final void onResult(String s)
    {
        if (HikvisionSetup.isSuccessResponse(s))
        {
            // A success with finish false does nothing.
            if (finish)
            {
                setup.clearTransientFields();
                return;
            }
        } else
        if (reportErrors)
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
    }
}
