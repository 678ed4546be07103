/*
 * A progress bar built from two images made by ImageLoader. The background stretches over the
 * whole layout, and the progress image starts at zero width and grows with playback.
 */
package app.ui2;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ads.core.Resizable;

import app.adview.factory.ImageLoader;

import creative.UrlPair;

public class ImageProgressLayout extends FrameLayout implements Resizable {

    public final ImageView backgroundImage;
    public final ImageView progressImage;

    public ImageProgressLayout(Context context, ImageLoader loader, UrlPair adUrl) {
        super(context);
        backgroundImage = loader.createImageView(context, adUrl.backgroundKey);
        progressImage = loader.createImageView(context, adUrl.progressKey);
        // If either image could not be created, the constructor stops early and neither image is
        // added to the layout.
        if (backgroundImage == null || progressImage == null) return;
        backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
        progressImage.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(backgroundImage, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(progressImage, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onMovieProgress(int progress, int maxProgress) {
        ViewGroup.LayoutParams params = progressImage.getLayoutParams();
        // Multiplying before dividing keeps precision. For example, width 600, progress 15000 and
        // maxProgress 30000 give 300 pixels. maxProgress must not be 0.
        params.width = getWidth() * progress / maxProgress;
        progressImage.setLayoutParams(params);
    }
}
