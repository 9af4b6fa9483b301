/*
 * The mode extra decides which path onCreate takes. Picker mode hands off at once to the system
 * picker, and all its work happens in onActivityResult, which copies each chosen picture and
 * finishes with the list of file paths. Viewer mode keeps urls, index and closeAtEnd as state that
 * each tap advances through onClick and showCurrent. The start overloads are the only places that
 * write the extras onCreate reads.
 */
package sh.lilith.lilithchat.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import sh.lilith.lilithchat.lib.util.ImageLoader;

/**
 * Pictures in and out of the chat. As a picker it lets the user choose pictures from the device
 * (the system's content picker), copies them into the app's cache and returns their paths in the
 * extra "result_selected_images". As a viewer it shows a list of picture URLs from a given one
 * on; a tap shows the next (or closes after the last, when asked to).
 */
public class ImagePickerActivity extends Activity implements View.OnClickListener {
    /**
     * Travels in the intent as its name string.
     */
    public enum Mode {
        IMAGE_PICKER,
        IMAGE_VIEWER
    }

    public static final String RESULT_SELECTED_IMAGES = "result_selected_images";
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_MAX_COUNT = "max_count";
    private static final String EXTRA_SELECTED = "selected";
    private static final String EXTRA_URLS = "urls";
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_CLOSE_AT_END = "close_at_end";
    /**
     * Lets onActivityResult tell the system picker's answer from any other result.
     */
    private static final int REQUEST_SYSTEM_PICKER = 1;

    /**
     * Set only in viewer mode; in picker mode urls stays null.
     */
    private ArrayList<String> urls;
    private int index;
    private boolean closeAtEnd;
    private ImageView imageView;

    /**
     * Picker with a limit of one picture.
     */
    public static void start(Activity activity, int requestCode, Mode mode) {
        start(activity, requestCode, mode, 1);
    }

    public static void start(Activity activity, int requestCode, Mode mode, int maxCount) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MODE, mode.name());
        intent.putExtra(EXTRA_MAX_COUNT, maxCount);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * For viewer mode: index is the first url shown, and closeAtEnd makes a tap on the last
     * picture close the viewer.
     */
    public static void start(Activity activity, int requestCode, Mode mode, ArrayList<String> selected,
                             ArrayList<String> urls, int index, boolean closeAtEnd) {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_MODE, mode.name());
        intent.putStringArrayListExtra(EXTRA_SELECTED, selected);
        intent.putStringArrayListExtra(EXTRA_URLS, urls);
        intent.putExtra(EXTRA_INDEX, index);
        intent.putExtra(EXTRA_CLOSE_AT_END, closeAtEnd);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Any other mode string, including a missing one, runs the picker.
        if (Mode.IMAGE_VIEWER.name().equals(intent.getStringExtra(EXTRA_MODE))) {
            urls = intent.getStringArrayListExtra(EXTRA_URLS);
            index = intent.getIntExtra(EXTRA_INDEX, 0);
            closeAtEnd = intent.getBooleanExtra(EXTRA_CLOSE_AT_END, false);
            imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.BLACK);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(this);
            setContentView(imageView);
            showCurrent();
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            // Multiple selection is offered only when the limit exceeds one: a limit of 3 allows
            // it, while the default of 1 does not.
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, intent.getIntExtra(EXTRA_MAX_COUNT, 1) > 1);
            startActivityForResult(pick, REQUEST_SYSTEM_PICKER);
        }
    }

    @Override
    public void onClick(View v) {
        // At the end, for example 3 urls at index 2 (2 + 1 >= 3), a tap closes only when
        // closeAtEnd is set; with no urls it always closes.
        if (urls == null || index + 1 >= urls.size()) {
            if (closeAtEnd || urls == null) finish();
            return;
        }
        index++;
        showCurrent();
    }

    private void showCurrent() {
        // An index outside the list, such as a negative one from the extra, shows nothing.
        if (urls != null && index >= 0 && index < urls.size()) {
            ImageLoader.display(imageView, urls.get(index), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SYSTEM_PICKER) {
            return;
        }
        // A cancelled picker or one with no data ends the activity as cancelled.
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int max = getIntent().getIntExtra(EXTRA_MAX_COUNT, 1);
        ArrayList<Uri> picked = new ArrayList<>();
        // A multi-selection comes as ClipData, and a single pick only as getData; when ClipData is
        // present it alone is used.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) picked.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Uri uri : picked) {
            // The limit counts successful copies, so unreadable pictures do not use it up: with
            // max 2 and picks A, B, C where B fails, A and C are returned.
            if (paths.size() >= max) break;
            String path = copyToCache(uri, paths.size());
            if (path != null) paths.add(path);
        }
        // Success is reported even when no copy worked, in which case the list is empty.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(RESULT_SELECTED_IMAGES, paths));
        finish();
    }

    /** The picture behind the Uri as a file of the app's cache; null when it can't be read. */
    private String copyToCache(Uri uri, int n) {
        // The time plus the count of paths so far keeps names apart within one millisecond.
        File file = new File(getCacheDir(), "picked_" + System.currentTimeMillis() + "_" + n + ".img");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read reports end of stream.
            for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }
}
