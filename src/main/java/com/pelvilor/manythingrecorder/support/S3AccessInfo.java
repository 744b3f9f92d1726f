/*
 * Reads the "apps3access" credentials and bucket URL from a server JSON result into public fields.
 * It also builds upload object paths of the form bucket/yyyy/MM/dd/name from a creation time,
 * where the name joins the session's stream name and that time in seconds.
 */
package com.pelvilor.manythingrecorder.support;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class S3AccessInfo {

    public static final String logTag = S3AccessInfo.class.getSimpleName();

    public String awsAccessKeyId;
    public String awsPolicy;
    public String awsCertificate;

    public String s3BucketUrl;

    /**
     * When "apps3access" is absent every field stays null; keys missing inside it don't throw,
     * since optString falls back to its default.
     */
    public S3AccessInfo(JSONObject result) {

        try {
            if (result.has("apps3access")) {

                JSONObject apps3access = result.getJSONObject("apps3access");

                awsAccessKeyId = apps3access.optString("awsAccessKeyID");
                awsPolicy = apps3access.optString("awsPolicy");
                awsCertificate = apps3access.optString("awsCertificate");

                s3BucketUrl = apps3access.optString("awsS3BucketURL");

            }
        } catch (JSONException e) {
        }
    }

    /**
     * Every "-nr" is removed from the stream name, and the time becomes seconds with three
     * decimals: 1500 ms scales to 1.500, giving streamName_1.500 plus the suffix.
     */
    public static String buildFileName(long creationTimeMillis, String suffix) {

        String fileName = UserSession.instance.streamName.replace("-nr", "");

        BigDecimal timestamp = new BigDecimal(creationTimeMillis);
        BigDecimal result = timestamp.scaleByPowerOfTen(-3);

        fileName += "_" + result.toString();
        fileName += suffix;

        return fileName;
    }

    public static String buildObjectPath(String s3BucketUrl, long creationTime, String thumbnailSuffix) {
        return s3BucketUrl + "/" + formatUtcDate(creationTime) + "/" + buildFileName(creationTime, thumbnailSuffix);
    }

    /**
     * The date is formatted in UTC so the path does not shift with the device time zone; time 0
     * gives 1970/01/01.
     */
    public static String formatUtcDate(long timeMillis) {
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat pathDate = new SimpleDateFormat("yyyy/MM/dd", Locale.ENGLISH);
        pathDate.setTimeZone(timeZone);
        return pathDate.format(new Date(timeMillis));
    }
}
