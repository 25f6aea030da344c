package com.ib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the check-scanning camera SDK's capture screen (started by class name, extra
 * "MiSnapDocumentType" = "CheckFront" or "CheckBack"). Instead of the camera it makes a plain
 * picture of a check side and returns it as the SDK does: RESULT_OK with the result code
 * "SuccessStillCamera" and the JPEG bytes.
 */
public class TwsMiSnapActivity extends Activity {
    private static final String RESULT_CODE = "com.miteksystems.misnap.ResultCode";
    private static final String PICTURE = "com.miteksystems.misnap.PICTURE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String side = String.valueOf(getIntent().getStringExtra("MiSnapDocumentType"));
        Bitmap bitmap = Bitmap.createBitmap(600, 270, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFF5F5DC);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF000000);
        paint.setTextSize(32);
        canvas.drawText(side, 24, 60, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        setResult(RESULT_OK, new Intent().putExtra(RESULT_CODE, "SuccessStillCamera").putExtra(PICTURE, jpeg.toByteArray()));
        finish();
    }
}
