// Stand-in for the Umeng social share SDK's share service (com.umeng.socialize.controller.UMSocialService):
// shares text and image through the system's ACTION_SEND chooser.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UMSocialService {
    private String content;
    private Bitmap image;

    public void setShareContent(String content) {
        this.content = content;
    }

    public void setShareImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Saves the image as a JPEG file, starts a chooser for ACTION_SEND with the text (and the image
     * when there is one), then reports onStart and onComplete(null, 200, null).
     */
    public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content);
        if (image != null) {
            File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
            File file = new File(dir, "share.jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                send.setType("image/jpeg");
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        activity.startActivity(Intent.createChooser(send, null));
        // Reported as soon as the chooser starts, with no platform, whether or not anything is
        // shared. Umeng reports when the chosen platform's share ends.
        listener.onComplete(null, 200, null);
    }
}
