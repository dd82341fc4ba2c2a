// Stand-in for an outside utility library (not served): bitmap scaling and rounded corners.
package core.bitmap.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Each call returns a new bitmap and leaves the source as it was.
 */
public class ImageUtil {

    /**
     * A filtered copy stretched to exactly width by height pixels, whatever the source's shape.
     */
    public static Bitmap scaleBitmap(Bitmap source, float width, float height) {
        return Bitmap.createScaledBitmap(source, Math.round(width), Math.round(height), true);
    }

    /**
     * A copy of the same size whose corners are cut to the given radius in pixels; what lies
     * outside them is transparent.
     */
    public static Bitmap toRoundedBitmap(Bitmap source, float radius) {
        Bitmap out = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return out;
    }
}
