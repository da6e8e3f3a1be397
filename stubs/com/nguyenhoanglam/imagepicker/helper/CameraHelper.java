// Stand-in for the image-picker library (com.github.nguyenhoanglam:ImagePicker), which no registry here serves:
// whether the device has a camera app to take a picture with.
package com.nguyenhoanglam.imagepicker.helper;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

public class CameraHelper {
    /** Whether some app can take a picture; when none can, says so in a toast. */
    public static boolean checkCameraAvailability(Context context) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        boolean available = intent.resolveActivity(context.getPackageManager()) != null;
        if (!available) {
            Context appContext = context.getApplicationContext();
            Toast.makeText(appContext, appContext.getString(com.selbelor.lucidpix.R.string.imagepicker_error_no_camera),
                    Toast.LENGTH_LONG).show();
        }
        return available;
    }
}
