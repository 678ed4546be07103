/*
 * Cycles images inside one frame layout. Each runTask shows the current slide, moves the index
 * forward, and posts itself again on the overlay's main-thread handler after intervalMs while
 * slides remain. Image views are created on first display and cached by index, so a looping
 * slideshow reuses them.
 */
package ad.controller;

import android.widget.FrameLayout;
import android.widget.ImageView;

import creative.ResourceList;
import ads.model.CacheKey;

/** 封装轮播图处理逻辑 */
public class ImageSlideshow extends AdCallback {

    public final AdOverlayView adOverlayView;
    public final ResourceList slideshow;
    public final FrameLayout slideshowLayout;
    public final android.widget.ImageView[] imageViews;
    public int currentIndex;

    @Override
    public void runTask() {
        ImageView imageView = imageViews[currentIndex];
        if (imageView == null && slideshow.images.size() > currentIndex) {
            CacheKey key = slideshow.images.get(currentIndex);
            imageViews[currentIndex] = adOverlayView.playbackSession.imageLoader.createImageView(adOverlayView.context, key);
            imageView = imageViews[currentIndex];
        }

        // Play
        for (int i = 0; i < slideshowLayout.getChildCount(); i++) {
            AdViewHelper.removeFromParent(slideshowLayout.getChildAt(i));
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        slideshowLayout.addView(imageView, layoutParams);

        // Loop
        currentIndex++;
        if (currentIndex >= slideshow.images.size() && slideshow.loop) {
            currentIndex = 0;
        }

        // When a non-looping show passes its last image, the index equals the size, so no further
        // post is made and the last image stays on screen.
        if (currentIndex < slideshow.images.size()) {
            adOverlayView.handler.postDelayed(this, slideshow.intervalMs);
        }
    }

    public ImageSlideshow(AdOverlayView adOverlayView, ResourceList resourceList, FrameLayout frameLayout) {
        this.adOverlayView = adOverlayView;
        slideshow = resourceList;
        slideshowLayout = frameLayout;
        // The array length is fixed from the list size here, and runTask indexes it by
        // currentIndex. The list must not grow later and must not be empty.
        imageViews = new android.widget.ImageView[resourceList.images.size()];
        currentIndex = 0;
    }
}
