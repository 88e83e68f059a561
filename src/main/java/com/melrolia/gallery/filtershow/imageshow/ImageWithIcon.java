/*
 * Small filter view that, once setIcon has supplied a bitmap, draws it over its usual content.
 */
package com.melrolia.gallery.filtershow.imageshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ImageWithIcon extends ImageSmallFilter {
    private Bitmap bitmap;
    
    public ImageWithIcon(Context context) {
        super(context);
    }

    public void setIcon(Bitmap bitmap){
        this.bitmap = bitmap;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(bitmap != null){
            // The target runs from mMargin down to the view width, so its height follows getWidth
            // rather than getHeight.
            Rect dst = new Rect(0, mMargin, this.getWidth() - mMargin, this.getWidth());
            drawImage(canvas, bitmap, dst);
        }
    }
}
