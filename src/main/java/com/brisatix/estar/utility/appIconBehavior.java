package com.brisatix.estar.utility;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brisatix.estar.R;

/**
 * This utility fades the app icon as the toolbar scrolls.
 */
public class appIconBehavior extends CoordinatorLayout.Behavior {
    private final Context context;
    private float imageWidth; //dimens
    private float spacing; //dimen

    public appIconBehavior(Context context, AttributeSet attrs) {
        super();
        this.context = context;
        init();
        spacing = context.getResources()
                .getDimension(R.dimen.spacing_normal);
    }

    private void init() {
        loadImageWidth();
    }

    /**
     * Load Image Width from resources
     */
    private void loadImageWidth() {
        imageWidth =
                context.getResources().getDimension(R.dimen.image_width);
    }

    /**
     * Return status bar height
     *
     * @return the status bar height in pixels, or 0 if not found.
     */
    public int getStatusBarHeight() {
        // getIdentifier returns 0 when the platform has no "status_bar_height" dimen, and the
        // height is then 0.
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent,
                                   View child, View dependency) {
        // The child must be an ImageView; any other view fails the cast.
        return isToolbarDependency(parent, (ImageView) child, dependency);
    }

    public boolean isToolbarDependency(CoordinatorLayout parent, ImageView
            child, View dependency) {
        // Only a Toolbar dependency is accepted.
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent,
                                          View child, View dependency) {
        return updateAlpha(parent, (ImageView) child, dependency);
    }

    /**
     * Updating Image Alpha according to Scroll
     */
    public boolean updateAlpha(CoordinatorLayout parent,
                               ImageView child, View dependency) {
        // The child is faded, driven by the dependency's Y offset. Alpha
        // falls linearly and reaches 0 at four status-bar heights. For example, with a 24 px bar,
        // Y = -48 gives alpha 0.5.
        child.setAlpha(1.f - Math.abs(dependency.getY()/(getStatusBarHeight() *4)));
        return true;
    }

}
