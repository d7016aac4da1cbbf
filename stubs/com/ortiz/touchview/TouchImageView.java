// Stand-in for com.ortiz.touchview.TouchImageView (not served here): an ImageView that the user
// can zoom with two fingers (1x to 4x around the pinch point).
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {
    private float scale = 1f;
    private final ScaleGestureDetector detector;

    public TouchImageView(Context context) { this(context, null); }

    public TouchImageView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
                setPivotX(d.getFocusX());
                setPivotY(d.getFocusY());
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only pinch scaling is handled here; the library's TouchImageView also pans a zoomed
        // image and zooms on a double tap.
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
