package ad.controller;

/**
 * 광고 view 를 위한 리스너이다.
 */
public interface AdViewEventListener {
  /**
   * 광고 노출 호출
   * @param ad config
   */
  void onFiveAdImpression(AdConfig ad);

  /**
   * 광고 클릭 호출
   * @param ad config
   */
  void onFiveAdClick(AdConfig ad);

  /**
   * 광고 view through 호출
   * @param ad config
   */
  void onFiveAdViewThrough(AdConfig ad);

  /**
   * 광고 재생 시작 호출
   * @param ad config
   */
  void onFiveAdStart(AdConfig ad);

  /**
   * 광고 일시 정지 호출
   * @param ad config
   */
  void onFiveAdPause(AdConfig ad);

  /**
   * 광고 재개 호출
   * @param ad config
   */
  void onFiveAdResume(AdConfig ad);

  /**
   * 광고 복구 호출
   * @param ad config
   */
  void onFiveAdRecover(AdConfig ad);

  /**
   * 광고 닫기 호출
   * @param ad config
   */
  void onFiveAdClose(AdConfig ad);

  /**
   * 광고 다시 보기 호출
   * @param ad config
   */
  void onFiveAdReplay(AdConfig ad);

  /**
   * 광고 stall 호출
   * @param ad config
   */
  void onFiveAdStall(AdConfig ad);

  /**
   * 광고 에러 호출
   * @param ad config
   */
  void onFiveAdViewError(AdConfig ad, AdErrorType errorType);
}
