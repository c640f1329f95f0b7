/*
 * Camera photos are turned upright from their EXIF orientation and scaled to a 1024-pixel width.
 * The file also holds screen-size and dp helpers, alert and web-page dialogs, a dimming loading
 * overlay, and spinner setup. Remote images load through loadImageUrl: a cached bitmap is shown at
 * once; otherwise the view is tagged with the URL, its progress bar is shown, and a
 * DownloadImageTask fetches and caches the image in the background. The task then fills the view
 * on the UI thread only if the view still carries that URL.
 */
package com.alvivo.android.vetlab.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvivo.android.vetlab.R;
import com.alvivo.android.vetlab.Ui.ImageCache;
import com.alvivo.android.vetlab.Ui.UrlImage;
import com.alvivo.android.vetlab.Ui.UrlImageView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class UiUtils {
    /**
     * Reads the orientation tag from the file at filePath, not from the bitmap, so the path must
     * name the file the bitmap was decoded from. Rotation happens before scaling, so the fixed
     * 1024 width applies to the upright image. For example, a 4000x3000 source tagged ROTATE_90
     * becomes 3000x4000, then 1024 x (4000*1024/3000) = 1024x1365 after integer division.
     */
    public static Bitmap prepareImage(Context context, Bitmap bitmap, String filePath) throws Exception {
        ExifInterface ei = new ExifInterface(filePath);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        Bitmap rotatedBitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // A missing tag (UNDEFINED), NORMAL and the mirrored orientations all fall to default and
        // keep the bitmap as is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = rotateImage(bitmap, 90, width, height);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = rotateImage(bitmap, 180, width, height);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = rotateImage(bitmap, 270, width, height);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                rotatedBitmap = bitmap;
        }

        return Bitmap.createScaledBitmap(rotatedBitmap, 1024, (rotatedBitmap.getHeight() * 1024) / rotatedBitmap.getWidth(), false);
    }

    /**
     * width and height select the source region starting at 0,0, so callers pass the full bitmap
     * size. The result has swapped dimensions for 90 and 270 degrees, and filtering is on.
     */
    public static Bitmap rotateImage(Bitmap source, float angle, int width, int height) {

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    /**
     * Uses a hidden ".temp" folder at the root of external storage, creating it if absent.
     * File.createTempFile puts generated characters between part and ext and throws
     * IllegalArgumentException when part is shorter than three characters.
     */
    public static File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    public static void setHomeButtonSize(Activity activity, Button button) {
        int screenWidth = getScreenWidth(activity);

        // The side of the square button is half the screen width minus 60dp. For example, 1080 px
        // wide with xdpi 420 gives 60*420/160 = 157.5, rounded to 158, so 540 - 158 = 382 px.
        int desired = (screenWidth / 2) - UiUtils.dpToPx(activity, 60);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(desired, desired);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        button.setLayoutParams(params);
    }

    /**
     * Despite the name, this converts a dp value to pixels using the logical density, and the cast
     * truncates the fraction.
     */
    public static int toDP(Context context, int value) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, displayMetrics);
    }

    /**
     * Scales by the physical horizontal DPI (xdpi / 160) rather than the logical density used by
     * toDP, so the two helpers can return different pixel counts for the same dp.
     */
    public static int dpToPx(Activity activity, int dp) {
        return Math.round(dp * (activity.getResources()
                .getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Width in pixels as reported by Display.getSize for the activity's default display.
     */
    public static int getScreenWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static void showInfoDialog(Context context, int title, int msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }
    public static void showInfoDialog(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .show();
    }
    public static void showErrorAlert(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Resolves both resource ids to strings and delegates, so the two error overloads look
     * identical.
     */
    public static void showErrorAlert(Context context, int title, int msg) {
        showErrorAlert(context,
                context.getResources().getString(title),
                context.getResources().getString(msg));
    }
    /**
     * Covers mainLayout with a black layer at 60% opacity; the alpha also fades the spinner and
     * label because view alpha applies to the whole subtree. The caller must keep the returned
     * layout and remove it from mainLayout to dismiss the overlay.
     */
    public static RelativeLayout showLoadingDataDialog(Context context, RelativeLayout mainLayout, String label) {
        RelativeLayout pbLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        pbLayout.setBackgroundColor(Color.BLACK);
        pbLayout.setAlpha(0.6f);
        mainLayout.addView(pbLayout, params);

        ProgressBar pb = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        // The id lets the optional label be placed ABOVE the spinner with a relative rule.
        pb.setId(R.id.label1);
        // Fixed 100x100 pixels, not dp.
        params = new RelativeLayout.LayoutParams(100, 100);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        pbLayout.addView(pb, params);
        pb.setVisibility(View.VISIBLE);

        if (label != null) {
            TextView txt = new TextView(context);
            txt.setText(label);
            txt.setTextColor(Color.WHITE);
            txt.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ABOVE, R.id.label1);
            pbLayout.addView(txt, params);
        }
        return pbLayout;
    }
    /**
     * Shows the page inside a dialog built from the terms layout, with JavaScript enabled. The
     * WebViewClient keeps navigation inside the WebView and hides the progress bar once a page
     * finishes.
     */
    public static void showWebViewWithUrl(String url, Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_terms, null);
        final WebView webView = view.findViewById(R.id.termsWebView);
        final ProgressBar termsBar = view.findViewById(R.id.termsProgress);
        termsBar.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                termsBar.setVisibility(View.GONE);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.ok_label), null)
                .setView(view)
                .create();
        dialog.show();
    }

    /**
     * On a cache hit the bitmap is set synchronously. On a miss, setUrl records which URL the view
     * is waiting for, so a later task for an older URL does not overwrite it.
     */
    public static void loadImageUrl(ImageCache cache, UrlImage image, String url) {
        Bitmap bmp = cache.getImage(url);
        if (bmp != null) {
            image.setImageBitmap(bmp);
            image.hideProgressBar();
        } else {
            image.setUrl(url);
            image.showProgressBar();
            new DownloadImageTask(image, cache)
                    .execute(url);
        }
    }

    public static void setSpinner(Spinner spinner, String[] array, Context context) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                context,
                R.layout.spinner_item,
                array);
        spinner.setAdapter(adapter);
    }

    public static void setSpinner(Spinner spinner, int min, int max, String name, Context context) {
        setSpinner(spinner, makeArray(min, max, name), context);
    }

    /**
     * Index 0 holds an empty string, so value i sits at position i-min+1. For example, min=1,
     * max=3, name "kg" gives {"", "1 kg", "2 kg", "3 kg"}, length max-min+2 = 4.
     */
    public static String[] makeArray(int min, int max, String name) {
        String[] array = new String[max-min+2];
        array[0] = "";
        int index = 1;
        for(int i=min; i <= max; i++) {
            array[index++] = String.format("%d %s", i, name);
        }
        return array;
    }

    /**
     * Keeps the aspect ratio with integer math. For example, 800x600 shown at width 400 gives
     * height 600*400/800 = 300.
     */
    public static void setImageHeight(ImageView image, int origW, int origH, int newW) {
        int newH = (origH*newW)/origW;

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = newW;
        params.height = newH;
        image.setLayoutParams(params);
    }

    public static void setImageHeight(Activity activity, ImageView image, int origW, int origH) {
        // Width is 86% of the screen, truncated. For example, 1080 gives 928, so an 800x600 image
        // becomes 928x696.
        int newW = (int)(getScreenWidth(activity)*.86);
        int newH = (origH*newW)/origW;

        ViewGroup.LayoutParams params = image.getLayoutParams();
        params.width = newW;
        params.height = newH;
        image.setLayoutParams(params);
    }

    /**
     * Same dialog as showWebViewWithUrl but JavaScript is left at the WebView default.
     */
    public static void showPolicyWithUrl(String url, Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_terms, null);
        final WebView webView = view.findViewById(R.id.termsWebView);
        final ProgressBar termsBar = view.findViewById(R.id.termsProgress);
        termsBar.setVisibility(View.VISIBLE);
        webView.loadUrl(url);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                termsBar.setVisibility(View.GONE);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton(activity.getString(R.string.ok_label), null)
                .setView(view)
                .create();
        dialog.show();
    }

    public static void showBannerDialog(Activity activity, String imageUrl, ImageCache imageCache, LayoutInflater inflater) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setNeutralButton(R.string.ok_label, null)
                .create();
        // The view is attached after create() but before show(), which AlertDialog accepts. The
        // banner image may still be downloading when the dialog appears and fills in later.
        View dialogLayout = inflater.inflate(R.layout.alert_dialog_banner, null);
        UrlImageView bannerImage = dialogLayout.findViewById(R.id.bannerImage);
        loadImageUrl(imageCache, bannerImage, imageUrl);
        dialog.setView(dialogLayout);
        dialog.show();
    }

    /**
     * Downloads one bitmap on a background thread, stores it in the cache, and delivers it to the
     * target view on the UI thread.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        UrlImage bmImage;
        ImageCache imageCache;
        /**
         * When set, the bitmap is written with saveBitmap under this name instead of being keyed
         * by URL in the cache.
         */
        String fileName;
        /**
         * Assigned in doInBackground and read in onPostExecute to match the view's current URL.
         */
        String url;
        boolean cut;

        /**
         * Has no target view, so the download only fills the cache.
         */
        public DownloadImageTask(ImageCache imageCache, String fileName) {
            this(imageCache);
            this.fileName = fileName;
        }

        public DownloadImageTask(ImageCache imageCache) {
            this(null, imageCache, false);
        }

        public DownloadImageTask(UrlImage bmImage, ImageCache imageCache) {
            this(bmImage, imageCache, false);
        }

        public DownloadImageTask(UrlImage bmImage, ImageCache imageCache, boolean cut) {
            this.imageCache = imageCache;
            this.bmImage = bmImage;
            this.cut = cut;
        }

        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            url = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // When the download or decode fails, the bitmap stays null and is not cached.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            if (bitmap == null) {
                return null;
            } else if (fileName != null) {
                imageCache.saveBitmap(bitmap, fileName);
            } else {
                imageCache.addImage(bitmap, url);
            }
            return bitmap;
        }

        /**
         * A null result still reaches the view when the URL matches, clearing its image and hiding
         * its progress bar.
         */
        protected void onPostExecute(Bitmap result) {
            // Only update the view if it still shows the URL this task was started for
            if (bmImage != null && bmImage.getUrl() == url) {
                bmImage.setImageBitmap(result);
                bmImage.hideProgressBar();
            }
        }
    }
}
