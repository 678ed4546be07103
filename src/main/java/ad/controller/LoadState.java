package ad.controller;

/**
 * 광고 로드 상태를 나타낸다.
 */
public enum LoadState {
  /**
   * 로드를 한번도 시도하지 않은 상태이다.
   */
  NOT_LOADED,

  /**
   * 광고 받아오는 중인 상태이다.
   */
  LOADING,

  /**
   * 정상적으로 로드가 완료된 상태이다.
   */
  LOADED,

  /**
   * 광고가 닫힌 상태이다.
   */
  CLOSED,

  /**
   * 에러 상태이다.
   */
  ERROR

}
