// Stand-in for the Google Play In-app Billing v3 helper classes (IAB sample code, not on Maven
// Central), in the package ActivityMyPlan imports: the connection to the Play store's billing
// service that ActivityMyPlan binds. Once the service is connected the helper is set up and the
// setup listener is told; a lost connection undoes the setup.
package app.core.store;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class IabServiceConnection implements ServiceConnection {
    private final IabHelper helper;
    private final IabHelper.OnSetupFinishedListener listener;

    public IabServiceConnection(IabHelper helper, IabHelper.OnSetupFinishedListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (helper.disposed) {
            return;
        }
        helper.setupDone = true;
        if (listener != null) {
            listener.onSetupFinished(new IabResult(0, "Setup successful."));
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        helper.setupDone = false;
    }
}
