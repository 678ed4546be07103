/*
 * Places ad assets over the video surface as child views, moving each one from the asset group's
 * base coordinates to this view's current pixel size. setAssetGroup supplies the asset list and
 * throws away views built earlier. bind attaches the surface, the playback session and the
 * callbacks, and installs a touch listener that can tell swipes from taps. layoutAssets builds
 * missing views, detaches those whose visibility rules fail at the current playback position, and
 * keeps child order in line with z-order. It runs from onMeasure when the measure specs change and
 * on every onMovieProgress tick. Taps are matched to hit areas through findHitArea.
 */
package ad.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.adview.factory.CacheSnapshot;
import app.adview.factory.DiskCacheEntry;
import config.ResourceBundle;
import config.ColorScheme;
import config.VerificationMode;
import ads.core.ErrorCode;
import ads.core.Lifecycle;
import ads.core.Resizable;
import creative.AssetGroup;
import creative.AssetRef;
import creative.AssetType;
import creative.HitArea;
import creative.Obstruction;
import creative.ResourceList;
import creative.TextElement;
import creative.TimeCondition;
import creative.UrlList;
import creative.UrlPair;
import creative.VisibilityRule;
import ads.model.AdSize;
import ads.model.CacheKey;
import app.playback.PlaybackSession;
import app.verify.VerifiedResource;
import app.verify.VerifierRules;
import util.ReadResult;
import app.ui2.CountdownView;
import app.ui2.ImageProgressLayout;

/**
 * 广告覆盖视图
 */
public class AdOverlayView extends FrameLayout implements Resizable, AdContainer {
    public static final String TAG = AdOverlayView.class.getName();

    /**
     * The video surface. Its position, mute, full-screen and completion state decide visibility.
     * It is null until bind, and layout, hit testing and isVisible do nothing useful without it.
     */
    public AdSurface adView;
    public AssetGroup assetGroup;
    public HtmlClickCallback htmlClickCallback;
    public SwipeDismissTouchListener.SwipeOwner swipeOwner;
    public AdOverlayView.OnItemClickListener onItemClickListener;
    /** The ad's size, known once bound. */
    public AdSize videoSize;
    /**
     * 保存onMeasure的最近一次方法参数。
     */
    public int lastWidthSpec;
    /**
     * Both fields start at 0. A measure pass whose specs equal the stored pair skips layoutAssets,
     * so a first pass with both specs at 0 builds nothing.
     */
    public int lastHeightSpec;

    public PlaybackSession playbackSession;
    public Lifecycle lifecycle;
    public final Context context;
    public final Handler handler;
    public final DebugLogger logger;

    /** 将AssetRef对象与View对象绑定，内部存放所有按原信息还原的assets */
    public final HashMap<AssetRef, View> assetViews = new HashMap<>();

    /** 构造函数 */
    public AdOverlayView(Context context, AdEnvironment overlayConfig) {
        super(context);
        this.context = context;
        // Handler on the main looper. ImageSlideshow posts its slide changes through it, so slides
        // advance on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.logger = overlayConfig.logger;
    }

    /** 设置AssetGroup并清除当前所有视图 */
    public void setAssetGroup(AssetGroup assetGroup) {
        if (!isInLayout()) {
            logger.getClass();
        }
        this.assetGroup = assetGroup;

        // 删除当前所有视图组件
        for (Map.Entry<AssetRef, View> entry : assetViews.entrySet()) {
            // Each view is detached from its parent and the map is emptied, so the next
            // layoutAssets rebuilds every non-video asset from the new group.
            AdViewHelper.removeFromParent(entry.getValue());
        }
        assetViews.clear();
    }

    /**
     * Must run before layout or touch handling can work, because the surface, session and
     * listeners are all null until here. videoSize is read through the session descriptor, so
     * playbackSession must not be null.
     */
    public void bind(AdSurface adView, PlaybackSession playbackSession,
                  HtmlClickCallback htmlClickCallback, AdOverlayView.OnItemClickListener onItemClickListener,
                  SwipeDismissTouchListener.SwipeOwner swipeOwner)
    {
        if (getParent() != null) {
            logger.getClass();
        }
        this.adView = adView;
        this.playbackSession = playbackSession;
        this.htmlClickCallback = htmlClickCallback;
        this.swipeOwner = swipeOwner;
        this.onItemClickListener = onItemClickListener;
        this.videoSize = playbackSession.descriptor.size;
        this.setClickable(true);
        final SwipeDismissTouchListener.ClickTarget clickTarget = new SwipeDismissTouchListener.ClickTarget() {
            @Override
            public void handleSwipedEmptySpace(float x, float y) {
                // A tap that did not swipe goes to the topmost visible hit area under it, if any.
                if (assetGroup == null) return;
                // The position is read at tap time, so time-based visibility rules are checked
                // against the frame being shown. onItemClickListener must be set whenever a hit
                // area is found.
                int position = AdOverlayView.this.adView.getCurrentPosition();
                HitArea hitArea = findHitArea(position, assetGroup.hitAreas, x, y);
                if (hitArea != null) {
                    AdOverlayView.this.onItemClickListener.onItemClick(hitArea, position);
                }
            }
        };
        this.setOnTouchListener(new SwipeDismissTouchListener(this,
                null,
                clickTarget,
                this.swipeOwner
        ));
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Takes the gesture away from children when a visible hit area lies under the touch, or
     * whenever a swipe owner is set; in that second case children such as a WebView get no
     * touches. Before bind it never intercepts. Any exception is reported, and the event is left
     * to the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean shouldIntercept = false;
        try {
            if (assetGroup != null && adView != null) {
                int timestamp = adView.getCurrentPosition();
                List<HitArea> hitAreas = assetGroup.hitAreas;
                float x = ev.getX();
                float y = ev.getY();
                HitArea hitArea = findHitArea(timestamp, hitAreas, x, y);
                if (hitArea != null || swipeOwner != null) {
                    shouldIntercept = true;
                }
            }
        } catch (Exception ex) {
            logger.getClass();
            CrashReporter.reportError(ex);
        }
        return shouldIntercept;
    }

    /** 返回包含该坐标且z值最大的可见点击区域 */
    public HitArea findHitArea(int watchedMs, List<HitArea> candidates, float touchX, float touchY) {
        HitArea bestHitArea = null;
        if (assetGroup != null && adView != null) {
            // Scale factors map base coordinates to pixels. Example: a 1080-pixel-wide view over a
            // base width of 360 gives scaleX 3, so an area at x 100 with width 50 covers pixels
            // 300 to 450. Double division means a base size of 0 gives an infinite scale instead
            // of an exception.
            double scaleX = (double) this.getWidth() / assetGroup.baseWidth;
            double scaleY = (double) this.getHeight() / assetGroup.baseHeight;
            for (HitArea hitArea : candidates) {
                VisibilityRule visibilityRule = hitArea.visibilityRule;
                // Areas without a rule are always candidates. Areas with a rule are dropped
                // whenever isVisible fails.
                if (visibilityRule != null && !isVisible(watchedMs, visibilityRule)) continue;

                if ((hitArea.x * scaleX <= touchX) && (touchX <= (hitArea.x + hitArea.width) * scaleX) &&
                        (hitArea.y * scaleY <= touchY) && (touchY <= (hitArea.y + hitArea.height) * scaleY))
                {
                    // All four edges are inclusive. Only a strictly greater zOrder replaces the
                    // current best, so when two areas share the top zOrder the earlier one in the
                    // list wins.
                    if (bestHitArea == null || bestHitArea.zOrder < hitArea.zOrder) {
                        bestHitArea = hitArea;
                    }
                }
            }
        }

        return bestHitArea;
    }

    /** 根据已有的信息，生成所有覆盖视图并按比例布局 */
    public final void layoutAssets(int watchedMs, int width, int height) {
        // Returns early before bind, before setAssetGroup, or when either size is 0. A size of 0
        // can arrive through onMovieProgress before the first layout pass has given this view a
        // size.
        if (adView == null) return;
        if (this.assetGroup == null || width == 0 || height == 0) return;
        Context context = this.getContext();

        AssetGroup assetGroup = this.assetGroup;
        // 顺次调整的添加（显示）元素
        int assetIdx = 0;
        // 是否需要调整子视图的顺序
        boolean reorder = false;

        // Ascending order by subtraction. Collections.sort is stable and sorts assetGroup.assets
        // in place, so assets with equal zOrder keep their list order, and the shared list stays
        // sorted for later passes.
        Comparator<AssetRef> comparator = new Comparator<AssetRef>() {
            @Override
            public int compare(AssetRef first, AssetRef second) {
                return first.zOrder - second.zOrder;
            }
        };
        // 按z轴升序
        Collections.sort(assetGroup.assets, comparator);

        // Each asset goes through three steps: detach it if its rule fails now, build its view if
        // none is cached, then size and place it.
        for (AssetRef assetRef : assetGroup.assets) {
            View view = assetViews.get(assetRef);
            VisibilityRule visibilityRule = assetRef.visibilityRule;
            // A hidden view is only detached and stays in assetViews. When its rule passes again
            // it is re-added, not rebuilt.
            if (visibilityRule != null && !isVisible(watchedMs, visibilityRule)) {
                AdViewHelper.removeFromParent(view);
                continue;
            }

            if (view == null) {
                // The switch is on the ordinal, so the case numbers follow the order in which
                // AssetType is declared. A case that breaks while view is still null leaves the
                // asset undrawn for this pass; nothing is cached for it, so the build is tried
                // again next pass.
                switch (assetRef.content.type.ordinal()) {
                    case 0: { // 文本
                        TextElement textElement = assetRef.content.text;
                        if (textElement == null) break;

                        // <br> tokens become newlines because the TextView is given plain text.
                        String text = textElement.text.replace("<br>", "\n");
                        int gravity;
                        // An unknown alignment throws out of layoutAssets. onMeasure catches this,
                        // but onMovieProgress does not.
                        switch (textElement.alignment.ordinal()) {
                            case 0:
                                gravity = Gravity.CENTER;
                                break;
                            case 1:
                                gravity = Gravity.START;
                                break;
                            case 2:
                                gravity = Gravity.END;
                                break;
                            default:
                                throw new RuntimeException("Unsupported gravity " + textElement.alignment);
                        }

                        String textColor = textElement.textColor;
                        String backgroundColor = textElement.backgroundColor;

                        boolean hasBorder = textElement.hasBorder;
                        boolean isBold = textElement.isBold;
                        // Corners are rounded only when no padding is given. Padded text instead
                        // gets scaled horizontal padding and a wrap-content width in the sizing
                        // step below.
                        boolean hasRoundedCorner = (textElement.padding == null);

                        TextView textView = new TextView(context);
                        textView.setText(text);
                        textView.setTextColor(AdViewHelper.parseColor(textColor));
                        if (isBold) textView.setTypeface(Typeface.DEFAULT_BOLD);
                        GradientDrawable drawable = new GradientDrawable();
                        drawable.setColor(AdViewHelper.parseColor(backgroundColor));
                        // The corner radius and the stroke width are fixed pixel values and do not
                        // scale with the view.
                        if (hasRoundedCorner) drawable.setCornerRadius(5);
                        if (hasBorder) drawable.setStroke(1, AdViewHelper.parseColor(textColor));
                        AdViewHelper.applyBackground(textView, drawable);
                        textView.setGravity(gravity);

                        view = textView;
                        break;
                    }
                    case 1: { // 图片
                        CacheKey imageKey = assetRef.content.image;
                        if (imageKey == null) break;

                        ImageView imageView = playbackSession.imageLoader.createImageView(context, imageKey);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        view = imageView;
                        break;
                    }
                    case 2: { // 视频
                        // The video asset reuses adView only if it is already a child of this
                        // view. Otherwise nothing is drawn for it, and the check repeats next
                        // pass.
                        if (adView.getParent() != this) break;
                        view = adView;
                        break;
                    }
                    case 3: // HTML
                        ResourceBundle resourceBundle = assetRef.content.html;
                        if (resourceBundle == null) break;

                        // HTML click callback handler must be attached
                        if (this.htmlClickCallback == null) {
                            throw new RuntimeException("mHtmlClickCallback must not be null");
                        }

                        // The WebView is built once per asset because the view is cached. Only
                        // setAssetGroup clears the cache and causes the HTML to load again.
                        WebView webView = new WebView(context);
                        view = webView;

                        CacheSnapshot adSnapshot = playbackSession.assetRecord;
                        HtmlClickCallback htmlClickCallback = this.htmlClickCallback;

                        StringBuilder htmlBuilder = new StringBuilder();
                        // The creative's markup is wrapped in a page whose viewport width is the
                        // bundle's viewportWidth. Together with the wide-viewport and
                        // overview-mode settings below, this lets the WebView scale the page to
                        // the asset's box.
                        htmlBuilder.append("<html><head>")
                        .append("<meta charset='utf-8' />")
                        .append(String.format("<meta name='viewport' content='width=%dpx' />", resourceBundle.viewportWidth))
                        .append("</head><body style='margin:0;padding:0'>");

                        String html = resourceBundle.html;
                        // Link placeholders are replaced with fixed action URLs that
                        // HtmlAdWebViewClient recognises and turns into controller calls. Numbered
                        // choice placeholders keep their digits, so {{choice2-url}} becomes a URL
                        // ending in choice2.
                        html = html.replace("{{install-url}}", "https://action.example/click");
                        html = html.replace("{{back-url}}", "https://action.example/closeDeprecated");
                        html = html.replace("{{replay-url}}", "https://action.example/replay");
                        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://action.example/choice$1");

                        List<CacheKey> assets = resourceBundle.resources;
                        if (assets != null) {
                            // Each resource placeholder is replaced with the file URI of its cache
                            // entry. A missing or inactive entry leaves its placeholder in the
                            // HTML as it was.
                            for (CacheKey asset : assets) {
                                DiskCacheEntry record = adSnapshot.getEntry(asset);
                                if (record == null || !record.isActive()) continue;
                                String path = record.getAbsolutePath();
                                html = html.replace("{{resource:" + asset.id + "}}", "file://" + path);
                            }
                        }
                        htmlBuilder.append(html).append("</body></html>");
                        html = htmlBuilder.toString();

                        WebSettings settings = webView.getSettings();
                        settings.setJavaScriptEnabled(true);
                        settings.setUseWideViewPort(true);
                        settings.setLoadWithOverviewMode(true);
                        settings.setSupportZoom(false);

                        webView.setBackgroundColor(Color.WHITE);
                        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                        webView.setVerticalScrollbarOverlay(true);
                        webView.setVisibility(View.GONE);
                        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                        view.setOnLongClickListener(new LongClickBlocker());
                        webView.setWebViewClient(new HtmlAdWebViewClient(htmlClickCallback));
                        webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
                        view.setVerticalScrollBarEnabled(false);
                        view.setHorizontalScrollBarEnabled(false);
                        webView.setBackgroundColor(Color.TRANSPARENT);
                        view.setVisibility(View.VISIBLE);

                        break;
                    case 4: { // 轮播图
                        ResourceList slideshow = assetRef.content.slideshow;
                        if (slideshow == null) break;
                        // An empty image list stops here, because ImageSlideshow reads index 0 as
                        // soon as it runs. The slideshow starts at once in the new frame and
                        // schedules its later slides on the overlay's handler.
                        if (slideshow.images.size() == 0) break;

                        FrameLayout frameLayout = new FrameLayout(context);
                        view = frameLayout;
                        new ImageSlideshow(this, slideshow, frameLayout).run();
                        break;
                    }
                    case 5: { // 进度图片
                        UrlPair urlPair = assetRef.content.progressImage;
                        if (urlPair == null) break;

                        ImageProgressLayout progressImageView = new ImageProgressLayout(context, playbackSession.imageLoader, urlPair);
                        view = progressImageView;
                        break;
                    }
                    case 6: { // 倒计时
                        ColorScheme countdown = assetRef.content.countdown;
                        if (countdown == null) break;

                        CountdownView countdownView = new CountdownView(context, countdown, playbackSession.descriptor.durationMs, logger);
                        view = countdownView;
                        break;
                    }
                    case 7: { // 横向图片列表
                        UrlList urlList = assetRef.content.urlList;
                        if (urlList == null) break;

                        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
                        view = horizontalScrollView;

                        String backgroundColor = urlList.backgroundColor;
                        if (backgroundColor != null) view.setBackgroundColor(AdViewHelper.parseColor(backgroundColor));

                        LinearLayout linearLayout = new LinearLayout(context);
                        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                        horizontalScrollView.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        boolean firstImageProcessed = true;
                        int dpPadding = 4;
                        // Each image fills the row's height and keeps its aspect ratio through
                        // adjustViewBounds, so the row scrolls sideways when it is wider than its
                        // box.
                        for (CacheKey imageKey : urlList.images) {
                            ImageView imageView = playbackSession.imageLoader.createImageView(context, imageKey);
                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            imageView.setAdjustViewBounds(true);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

                            if (!firstImageProcessed) {
                                // Every image after the first gets a left margin of 4 shifted left
                                // by 2, which is 16 raw pixels. The value is not converted from
                                // dp.
                                layoutParams.leftMargin = dpPadding<<2;
                            } else firstImageProcessed = false;

                            linearLayout.addView(imageView, layoutParams);
                        }
                        break;
                    }
                    default:
                        break;
                }

                if (view != null) {
                    // Only non-video views are cached and registered. adView belongs to the
                    // surface, not to this map.
                    if (assetRef.content.type != AssetType.MOVIE) {
                        assetViews.put(assetRef, view);
                        Obstruction obstruction = assetRef.obstruction;
                        // 登记视图，供可视性检测使用
                        register:
                        {
                            // Registration happens under the surface's lock. The weak-reference
                            // list is copied into a set to test membership. The view is skipped if
                            // it is already present, or if OM-compatible mode is on and the asset
                            // declares no obstruction. The view is held weakly, so registering it
                            // does not keep a removed view alive.
                            synchronized (adView.lock) {
                                HashSet<View> registeredViews = new HashSet<>();
                                registeredViews.addAll(adView.obstructionViews.snapshot());
                                if (registeredViews.contains(view)
                                        || adView.session.cacheMode.verificationMode == VerificationMode.OM_COMPATIBLE_MODE && obstruction == null) {
                                    break register;
                                }
                                adView.obstructionViews.references.add(new WeakReference<>(view));
                            }
                            // Only assets with an obstruction type are reported to the
                            // verification session, with a purpose chosen by the obstruction's
                            // ordinal. An unknown ordinal logs its error code and skips the
                            // report. A failed add is logged, not thrown.
                            VerifiedResource verificationContext = adView.session.verification;
                            if (verificationContext != null && obstruction != null) {
                                Object purpose;
                                switch (obstruction.ordinal()) {
                                    case 0:
                                        purpose = VerifierRules.PURPOSE_VIDEO_CONTROLS;
                                        break;
                                    case 1:
                                        purpose = VerifierRules.PURPOSE_CLOSE_AD;
                                        break;
                                    case 2:
                                        purpose = VerifierRules.PURPOSE_NOT_VISIBLE;
                                        break;
                                    case 3:
                                        purpose = VerifierRules.PURPOSE_OTHER;
                                        break;
                                    default:
                                        verificationContext.logger.logMessage(String.format("DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                                                ErrorCode.ENUM_UNKNOWN_FRIENDLY_OBSTRUCTION_TYPE.name(), "null",
                                                Log.getStackTraceString(null), "null"));
                                        break register;
                                }
                                ReadResult result = VerifierRules.addFriendlyObstruction(verificationContext.session, view, purpose, null);
                                if (!result.success) {
                                    verificationContext.logger.logMessage(result.error.describe());
                                }
                            }
                        }
                    }
                }
            }

            // 按比例设置视图的位置与大小
            if (view != null) {
                // Sizing runs on every pass for every visible view, cached or new, so size changes
                // apply without a rebuild. Integer math truncates. Example: width 100 in a base of
                // 320 on a 1000-pixel view gives 100*1000/320 = 312.
                int scaledWidth = assetRef.width * width / assetGroup.baseWidth;
                TextView textView = null;

                // 如果是文本，按比例调整字号和内边距
                if (assetRef.content.type == AssetType.TEXT) {
                    textView = (TextView) view;
                    TextElement textElement = assetRef.content.text;
                    if (textElement == null) continue;

                    Integer padding = textElement.padding;
                    Float paddingScaled = null;

                    // Padding and font size scale with width alone. Example: font size 20 at base
                    // width 320 on a 960-pixel view becomes 60 pixels.
                    if (padding != null) {
                        paddingScaled = (float) padding * width / assetGroup.baseWidth;
                    }

                    if (paddingScaled != null) {
                        textView.setPadding(paddingScaled.intValue(), 0, paddingScaled.intValue(), 0);

                        int verticalGravity = Gravity.CENTER_VERTICAL;
                        int horizontalGravity = Gravity.CENTER_HORIZONTAL;

                        switch (textElement.alignment.ordinal()) {
                            case 0:
                                horizontalGravity = Gravity.CENTER_HORIZONTAL;
                                break;
                            case 1:
                                horizontalGravity = Gravity.START;
                                break;
                            case 2:
                                horizontalGravity = Gravity.END;
                                break;
                        }

                        textView.setGravity(horizontalGravity | verticalGravity);
                        // With padding, the width becomes wrap-content, so the box fits the text
                        // plus the scaled padding. The alignment is applied again, combined with
                        // vertical centring.
                        scaledWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }

                    Integer fontSize = textElement.fontSize;
                    Float fontSizeScaled = null;

                    if (fontSize != null) {
                        fontSizeScaled = (float) fontSize * width / assetGroup.baseWidth;
                    }

                    if (fontSizeScaled != null) {
                        // Pixel units are used because the size has already been scaled to this
                        // view's pixel width.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizeScaled.floatValue());
                    }
                }

                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(scaledWidth, assetRef.height * height / assetGroup.baseHeight);
                layoutParams.leftMargin = assetRef.x * width / assetGroup.baseWidth;
                layoutParams.topMargin = assetRef.y * height / assetGroup.baseHeight;

                // 生成的覆盖元素调添加
                if (!(assetRef.content.type == AssetType.MOVIE || view.getParent() == this)) {
                    addView(view, layoutParams);
                } else {
                    FrameLayout.LayoutParams oldLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                    if (layoutParams.width != oldLayoutParams.width
                            || layoutParams.height != oldLayoutParams.height
                            || layoutParams.leftMargin != oldLayoutParams.leftMargin
                            || layoutParams.topMargin != oldLayoutParams.topMargin) {
                        view.setLayoutParams(layoutParams);
                    }

                    // assetIdx counts the views placed so far, which is the index each view should
                    // have in z-order. At the first mismatch, this view and every later one are
                    // brought to the front in ascending order. Example: children [B, A] with A
                    // lower. A sits at index 1 instead of 0, so reorder starts; A and then B are
                    // brought to the front, giving [A, B].
                    if (!reorder && indexOfChild(view) != assetIdx) {
                        reorder = true;
                    }

                    if (reorder) bringChildToFront(view);
                }

                assetIdx++;
            }
        }
    }

    /** 若VisibilityRule中无相关规则则返回true，即默认显示 */
    public final boolean isVisible(
            int timestamp,
            VisibilityRule visibilityRule) {
        // Every condition must pass. The result is false when adView is null, and an unknown
        // ordinal in any condition also hides the asset.
        if (adView == null) return false;

        TimeCondition timeInterval = visibilityRule.timeCondition;
        if (timeInterval != null) {
            // Time kinds by ordinal: 0 always passes, 1 only after playback completes, 2 only
            // before it completes, 3 within [startMs, endMs) where a missing end means no end, and
            // 4 from startMs until completion. Kinds 3 and 4 fail when startMs is null. Example:
            // start 2000 and end 5000 show the asset from 2000 through 4999.
            switch (timeInterval.kind.ordinal()) {
                case 0:
                    break;
                case 1:
                    if (!adView.isPlaybackCompleted()) return false;
                    break;
                case 2:
                    if (adView.isPlaybackCompleted()) return false;
                    break;
                case 3:
                    Integer rangeStart = timeInterval.startMs;
                    if (rangeStart == null) return false;

                    if (timestamp < rangeStart) return false;
                    Integer rangeEnd = timeInterval.endMs;
                    if (rangeEnd != null && rangeEnd <= timestamp) return false;
                    break;
                case 4:
                    Integer start = timeInterval.startMs;
                    if (start == null) return false;

                    if (timestamp < start) return false;
                    if (adView.isPlaybackCompleted()) return false;
                    break;
                default:
                    return false;
            }
        }

        // soundCondition and screenCondition are read without null checks, so a rule must carry
        // both. Sound ordinal 1 needs sound on, 2 needs mute. Screen ordinal 1 needs full screen,
        // 2 needs non-full screen.
        switch (visibilityRule.soundCondition.ordinal()) {
            case 0:
                break;
            case 1:
                if (adView.isMuted()) return false;
                break;
            case 2:
                if (!adView.isMuted()) return false;
                break;
            default:
                return false;
        }

        switch (visibilityRule.screenCondition.ordinal()) {
            case 0:
                break;
            case 1:
                if (!adView.isFullScreen()) return false;
                break;
            case 2:
                if (adView.isFullScreen()) return false;
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onMovieProgress(int watchedMs, int durationMs) {
        // Child views that implement Resizable get the progress first, including views hidden by
        // their rules, since they stay in the map. Then the whole layout runs again so time-based
        // rules can show or hide assets on each tick.
        for (Map.Entry<AssetRef, View> entry : assetViews.entrySet()) {
            if (!(entry.getValue() instanceof Resizable)) continue;
            ((Resizable) entry.getValue()).onMovieProgress(watchedMs, durationMs);
        }

        layoutAssets(watchedMs, this.getWidth(), this.getHeight());
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        try {
            // Layout is rebuilt only when the specs differ from the last pass. A spec holds both
            // mode and size, so a change of mode alone also triggers a rebuild.
            if (lastWidthSpec != widthSpec || lastHeightSpec != heightSpec) {
                lastWidthSpec = widthSpec;
                lastHeightSpec = heightSpec;

                int width = MeasureSpec.getSize(widthSpec);
                int height = MeasureSpec.getSize(heightSpec);

                int timestamp = 0;
                // Before bind, the position defaults to 0.
                if (adView != null) timestamp = adView.getCurrentPosition();

                layoutAssets(timestamp, width, height);
            }
        } catch (Exception ex) {
            logger.getClass();
            // Errors are reported and swallowed, so measuring always reaches super.onMeasure and
            // the view still gets a size.
            CrashReporter.reportError(ex);
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Receives the topmost visible hit area under a tap, together with the playback position that
     * was used to test its visibility.
     */
    public interface OnItemClickListener {
        void onItemClick(HitArea hitArea, int watchedMs);
    }
}
