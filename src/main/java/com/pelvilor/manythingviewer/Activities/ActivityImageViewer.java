/*
 * Shows one still image full-screen with pan and zoom, taking its location from the launching
 * intent's "ImagePathKey" extra, and offers a header button that saves that same file into the
 * shared Pictures folder. The click handler reads the extra again and copies the file with
 * copyFile. Only if the copy succeeds does it ask the media scanner to index the new file, and
 * then it reports the outcome in a dialog.
 */
package com.pelvilor.manythingviewer.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.pelvilor.manythingviewer.PelvilorCustom.HeaderBar;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityImageViewer extends BaseActivity {
    private final String tag = ActivityImageViewer.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        HeaderBar headerBar = new HeaderBar((RelativeLayout) findViewById(R.id.header), this);
        headerBar.setRightImageVisibility(View.VISIBLE);
        headerBar.rightImage.setImageResource(R.drawable.circle_download);
        headerBar.rightImage.setOnClickListener(downloadClickListener);
        headerBar.setCenterTextVisibility(View.VISIBLE);
        headerBar.rightImage.setColorFilter(Color.argb(255, 255, 255, 255));
        headerBar.centerText.setText("Max Res Still");

        SubsamplingScaleImageView subsamplingScaleImageView = (SubsamplingScaleImageView) findViewById(R.id.SubsamplingScaleImageView);
        // The launching intent must carry extras holding ImagePathKey, since getExtras() is used
        // directly; the download handler later treats the same string as a plain file path.
        ImageSource source = ImageSource.uri(this.getIntent().getExtras().getString("ImagePathKey"));
        subsamplingScaleImageView.setImage(source);
    }

    private View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String originPath = ActivityImageViewer.this.getIntent().getExtras().getString("ImagePathKey");
            // Target is the public Pictures directory plus currentItem.start plus ".jpg";
            // FileOutputStream truncates, so an existing file with that name is overwritten.
            String destPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + currentItem.start + ".jpg";
            if (copyFile(new File(originPath), new File(destPath))) {
                // The scan request is what makes the copied file show up in gallery apps, and it
                // is only sent after a successful copy.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(destPath)));
                sendBroadcast(intent);
                showDialog(getString(R.string.success), getString(R.string.download_completed), 4);
            } else {
                showDialog(getString(R.string.error), getString(R.string.error), 4);
            }
        }
    };

    /**
     * Copies src to dst in 1024-byte chunks and returns false if opening either file or any read
     * or write throws; both streams are closed in finally whatever the outcome.
     */
    private static boolean copyFile(File src, File dst) {
        boolean copied = true;
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; len is the count actually read,
            // so only that many bytes of buf are written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf,0,len);
            }
        } catch (FileNotFoundException fil) {
            copied = false;
            fil.toString();
        } catch (IOException io) {
            copied = false;
            io.toString();
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return copied;
    }
}
