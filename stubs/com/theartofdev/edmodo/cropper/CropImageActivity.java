// Stand-in for the Android Image Cropper's CropImageActivity, for running the app where that library
// is not available. UI built in code: a preview and a crop button (tag "crop"; text = the asked
// crop button title). Without a source uri it first asks for an image (ACTION_GET_CONTENT image/*).
// Crop: the largest centred 1:1 area when the aspect ratio is fixed, else the whole image, written
// as JPEG at the asked quality (default 90) to cacheDir/cropped<time>.jpg. Result: RESULT_OK or
// CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with CropImage.ActivityResult; back gives RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows a preview decoded at no more than 1024 px per side. The crop button decodes the source
 * again at up to 4096 px per side, halving until it fits, then crops it and saves a JPEG whose
 * file uri is returned. The source uri survives recreation through onSaveInstanceState, and the
 * picker is launched only on a fresh start.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_REQUEST = 2011;
    private static final int MAX_SIDE = 4096;

    private Uri source;
    private Bundle options;
    private ImageView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = getIntent().getBundleExtra(CropImage.EXTRA_OPTIONS);
        if (options == null) options = new Bundle();
        source = savedInstanceState != null ? (Uri) savedInstanceState.getParcelable("source")
                : (Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button crop = new Button(this);
        crop.setTag("crop");
        CharSequence title = options.getCharSequence("button_title");
        crop.setText(title != null ? title : "Crop");
        crop.setOnClickListener(v -> cropAndFinish());
        root.addView(crop);
        setContentView(root);
        setResult(RESULT_CANCELED);
        if (source != null) showPreview();
        else if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), PICK_REQUEST);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable("source", source);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST) return;
        if (resultCode != RESULT_OK) { finish(); return; }
        source = CropImage.getPickImageResultUri(this, data);
        showPreview();
    }

    private void showPreview() {
        try {
            preview.setImageBitmap(decode(1024));
        } catch (IOException e) {
            preview.setImageDrawable(null);
        }
    }

    private InputStream open() throws IOException {
        if ("file".equals(source.getScheme())) return new FileInputStream(source.getPath());
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("Cannot open " + source);
        return in;
    }

    /** Decodes the source, scaled down by powers of two until both sides are at most maxSide. */
    private Bitmap decode(int maxSide) throws IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = open()) { BitmapFactory.decodeStream(in, null, o); }
        int sample = 1;
        while (o.outWidth / sample > maxSide || o.outHeight / sample > maxSide) sample *= 2;
        BitmapFactory.Options d = new BitmapFactory.Options();
        d.inSampleSize = sample;
        Bitmap b;
        try (InputStream in = open()) { b = BitmapFactory.decodeStream(in, null, d); }
        if (b == null) throw new IOException("Not an image: " + source);
        return b;
    }

    private void cropAndFinish() {
        if (source == null) return;
        try {
            Bitmap full = decode(MAX_SIDE);
            int w = full.getWidth(), h = full.getHeight();
            Bitmap cropped = full;
            // Unlike the library, where the user drags a crop window, this crop is fixed: the
            // centred square or the whole image. The guidelines option is ignored.
            if (options.getBoolean("fix_aspect_ratio", false)) {
                int side = Math.min(w, h);
                cropped = Bitmap.createBitmap(full, (w - side) / 2, (h - side) / 2, side, side);
            }
            File out = new File(getCacheDir(), "cropped" + System.currentTimeMillis() + ".jpg");
            try (OutputStream os = new FileOutputStream(out)) {
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, options.getInt("quality", 90), os)) {
                    throw new IOException("Cannot write " + out);
                }
            }
            Uri uri = Uri.fromFile(out);
            setResult(RESULT_OK, new Intent().setData(uri)
                    .putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(uri, null)));
        } catch (IOException | RuntimeException e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                    new Intent().putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, e)));
        }
        finish();
    }
}
