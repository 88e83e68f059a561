package com.melrolia.gallery.filtershow.imageshow;

import android.graphics.RectF;

public class GeometryMath {

    /** Returns a copy of r with each coordinate multiplied by scale. */
    public static RectF scaleRect(RectF r, float scale) {
        return new RectF(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale);
    }
}
