/*
 * Shares a card bitmap in one of four ways, picked by a type string. The VK path keeps the bitmap
 * and text in fields because, without a session, it first starts the VK login, and the dialog
 * opens only from activityResultVK, which the hosting activity must call with its results. The
 * share sheet and Instagram paths write the PNG to the cache directory and pass it on as a
 * FileProvider content URI. Save writes it to the public Pictures folder and has the media scanner
 * index it.
 */
package com.ixritec.cathunt;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shares the game's card picture and text: to VK, the share sheet, Instagram or the gallery. */
public class Share {

    private static final String INSTAGRAM = "com.instagram.android";

    private final FragmentActivity activity;
    /** The VK share that waits for the login to end. */
    private Bitmap vkBitmap;
    private String vkText;

    public Share(FragmentActivity activity) {
        this.activity = activity;
    }

    /** Type is "vk", "share", "in" or "save". */
    public void shareButtons(Bitmap bitmap, String type, String text) {
        // Only IOException from writePng is caught and logged; a type that matches none of the
        // four does nothing.
        try {
            if (type.equals("vk")) {
                // Stored before the login check so that showVkDialog, whether it runs now or after
                // the login result, shows this card; a second share before the login ends replaces
                // it.
                vkBitmap = bitmap;
                vkText = text;
                if (VKSdk.isLoggedIn()) {
                    showVkDialog();
                } else {
                    VKSdk.login(activity, VKScope.WALL, VKScope.PHOTOS);
                }
            } else if (type.equals("share")) {
                Intent send = imageIntent(bitmap).putExtra(Intent.EXTRA_TEXT, text);
                activity.startActivity(Intent.createChooser(send, null));
            } else if (type.equals("in")) {
                // Tried in order: the Instagram app itself, then its page in the store app, then
                // the store's web page; the last start is not caught.
                try {
                    activity.startActivity(imageIntent(bitmap).setPackage(INSTAGRAM));
                } catch (ActivityNotFoundException anfe) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + INSTAGRAM)));
                    } catch (ActivityNotFoundException noStore) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + INSTAGRAM)));
                    }
                }
            } else if (type.equals("save")) {
                File file = writePng(bitmap, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                Toast.makeText(activity, activity.getString(R.string.saved), Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            Log.e("Share", "the card could not be written", e);
        }
    }

    private void showVkDialog() {
        new VKShareDialogBuilder()
                .setText(vkText)
                .setAttachmentImages(new VKUploadImage[]{new VKUploadImage(vkBitmap, VKImageParameters.pngImage())})
                .show(activity.getSupportFragmentManager(), "VK_SHARE_DIALOG");
    }

    /** An ACTION_SEND of the picture, written to the app's cache and handed on through its FileProvider. */
    private Intent imageIntent(Bitmap bitmap) throws IOException {
        // The authority is the package name plus ".files" and has to match the app's declared
        // provider; the read grant lets the receiving app open the content URI.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files",
                writePng(bitmap, activity.getCacheDir()));
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    private File writePng(Bitmap bitmap, File dir) throws IOException {
        dir.mkdirs();
        // The millisecond stamp keeps successive cards from overwriting each other.
        File file = new File(dir, "cathunt_" + System.currentTimeMillis() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /** The VK login's result: once it is in, the waiting share dialog shows. */
    public void activityResultVK(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult decides whether the result is its login's; on success the stored
        // card is shown, while on error only a warning is logged and the stored card stays.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                showVkDialog();
            }

            @Override
            public void onError(VKError error) {
                Log.w("Share", "VK login failed: " + error);
            }
        });
    }

    // This VK SDK keeps its session itself and needs nothing at resume, pause or destroy.
    public void resumeVK() {
    }

    public void pauseVK() {
    }

    public void destroyVK() {
    }
}
