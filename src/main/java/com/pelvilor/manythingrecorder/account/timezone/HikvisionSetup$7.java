package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingviewer.Classes.MessageDialog;

final class HikvisionSetup$7
    implements MessageDialog.DismissCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$7(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(int i)
    {
        // 0 verifies the account and clears transient fields. 1 fails without touching isVerified.
        // Any other value also clears isVerified before failing.
        if (i == 0)
        {
            setup.account.isVerified = true;
            setup.clearTransientFields();
            return;
        }
        if (i == 1)
        {
            HikvisionSetup.setStatus(setup, "FAILURE", -2);
            return;
        } else
        {
            setup.account.isVerified = false;
            HikvisionSetup.setStatus(setup, "FAILURE", -2);
            return;
        }
    }
}
