package com.pelvilor.manythingrecorder.account.timezone;

import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

final class HikvisionSetup$6
    implements TextCallback
{

    final HikvisionSetup setup;

    HikvisionSetup$6(HikvisionSetup setup)
    {
        this.setup = setup;
    }

    @Override
    public final void onResult(String s)
    {
        boolean needsUpdateCheck = false;
        if (!HikvisionSetup.isSuccessResponse(s))
        {
            HikvisionSetup.reportFailure(setup, s);
            return;
        }
        HttpClient httpclient = setup.client;
        HttpClient.HttpResponse response = HttpClient.parseResponse(s);
        try
        {
            // Decides whether to continue, offer an update, or refuse the firmware version.
            JSONObject deviceInfo = XML.toJSONObject(response.body).getJSONObject("DeviceInfo");
            boolean belowCap;
            boolean atLeastMinimum;
            String newVersionSimple;
            if (deviceInfo.has("firmwareVersion"))
            {
                String currentVersion = deviceInfo.getString("firmwareVersion");
                // serialNumber receives the firmware version, and timeZone holds the target
                // version.
                setup.account.serialNumber = currentVersion;
                String newVersion = setup.account.timeZone;
                String.format("currentFirmwareVersion: %s, newFirmwareVersion: %s", currentVersion, newVersion);
                String releasedDate = deviceInfo.optString("firmwareReleasedDate");
                // A target such as "5.5.0_200101" splits into base "5.5.0" and build number
                // 200101. Without "_", both build numbers stay 0.
                String[] newVersionParts = newVersion.split("_");
                int newBuildDate;
                int currentBuildDate;
                if (releasedDate != null && newVersionParts.length > 1)
                {
                    currentBuildDate = Integer.parseInt(AppUtils.intersectChars(releasedDate, "1234567890"));
                    newBuildDate = Integer.parseInt(newVersionParts[1]);
                } else
                {
                    newBuildDate = 0;
                    currentBuildDate = 0;
                }
                String[] versionParts = newVersion.split("_");
                String newVersionBase = versionParts.length > 1 ? versionParts[0] : newVersion;
                String currentVersionSimple = AppUtils.intersectChars(currentVersion, "1234567890.");
                newVersionSimple = AppUtils.intersectChars(newVersionBase, "1234567890.");
                String.format("currentFirmwareVersionSimple: %s, newFirmwareVersionSimple: %s", currentVersionSimple, newVersionSimple);
                atLeastMinimum = AppUtils.isVersionNewer(currentVersionSimple, "5.4.0");
                String.format("isAtLeastMinimumAllowedVersion (5.4.0): %s", Boolean.valueOf(atLeastMinimum));
                belowCap = HikvisionSetup.isBelowFirmwareCap(setup.account.macAddress, currentVersionSimple);
                String.format("%s isLowerThanFirmwareVersionCap (%s): %s", currentVersionSimple, setup.account.macAddress, Boolean.valueOf(belowCap));
                // An update check is needed when the open platform is unsupported or the current
                // version is below the target.
                if (!setup.started || !HikvisionSetup.versionAtLeast(currentVersionSimple, currentBuildDate, newVersionSimple, newBuildDate))
                {
                    needsUpdateCheck = true;
                }
            } else
            {
                // No firmware version: treated as below the 5.4.0 minimum and below the cap.
                newVersionSimple = null;
                belowCap = true;
                atLeastMinimum = false;
                needsUpdateCheck = true;
            }
            if (needsUpdateCheck)
            {
                // Order matters. Below minimum and unverified means unsupported. Otherwise below
                // the cap offers an update. Anything else is reported as too new.
                if (!atLeastMinimum && !setup.account.isVerified)
                {
                    HikvisionSetup.showUnsupportedVersion(setup, newVersionSimple);
                } else
                if (belowCap)
                {
                    HikvisionSetup.showFirmwareUpdate(setup);
                } else
                {
                    HikvisionSetup.showTooNewError(setup, String.format(AppUtils.getStringOrEmpty(setup.recorder, R.string.firmware_version_too_new),
                        setup.account.deviceName, setup.account.serialNumber, AppUtils.getAppLabel()));
                }
            } else
            {
                HikvisionSetup.proceedAfterCheck(setup);
            }
        }
        catch (JSONException jsException)
        {
            jsException.toString();
            HikvisionSetup.reportFailure(setup, jsException.toString());
        }
    }
}
