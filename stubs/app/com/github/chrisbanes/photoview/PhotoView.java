/*
 * Stand-in for PhotoView (com.github.chrisbanes.photoview), which no registry here serves: the
 * image view that the viewer's layout inflates and fills with setImageBitmap. Zooming is not
 * reproduced.
 */
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public PhotoView(Context context) { super(context); }

    public PhotoView(Context context, AttributeSet attrs) { super(context, attrs); }
}
