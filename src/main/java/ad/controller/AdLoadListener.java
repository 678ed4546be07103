/*
 * Receives the outcome of loading an ad: success or a typed error.
 */
package ad.controller;

/** 广告加载结果的回调 */
public interface AdLoadListener
{
    void onFiveAdLoad(AdConfig adConfig);
    void onFiveAdLoadError(AdConfig adConfig, AdErrorType errorType);
}
