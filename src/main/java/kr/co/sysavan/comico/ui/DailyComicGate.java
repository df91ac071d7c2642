package kr.co.sysavan.comico.ui;

/**
 * 데일리 코믹 알림 관련 처리.
 */
public class DailyComicGate {
	private static boolean firstLaunch = true;
	private static String referrer = "";
	private static boolean isDailyComicReferrer = false;
	private static long lastShownTime = 0;
	/**
	 * 3 × 60 = 180 seconds between notices.
	 */
	private static int THROTTLE_SECONDS = 3 * 60;

	/** 현재 레퍼러를 지정해준다. */
	public static void setReferrer(String newReferrer) {
		referrer = newReferrer;
	}
	
	/** 앱 실행 후 첫접속인지 알려준다. 두번째 호출부터는 항상 false를 반환한다. */
	public static boolean consumeFirstLaunch() {
		if (firstLaunch) {
			firstLaunch = false;
			return true;
		}
		return false;
	}
	
	/** 현재 레퍼러를 체크해서, dailycomic 을 포함하고 있는지 확인. 미리 한 번 해놔야한다. */
	public static void checkDailyComicReferrer() {
		// The match is case-insensitive. setReferrer must be called before this.
		isDailyComicReferrer = referrer.toLowerCase().contains("dailycomic");
	}
	
	/** 체크된 레퍼러를 이용해서, 알림창을 노출시킨다. 레퍼러 확인 상태를 클리어한다.
	 * 차례로 두번 호출할 때 두번째부터는 항상 false를 반환하며 과도한 반복을 막는다.*/
	public static boolean allowDailyComicShow() {
		// The flag is consumed on each call, so a second call always returns false until the
		// referrer is checked again.
		boolean shouldShow = isDailyComicReferrer;
		isDailyComicReferrer = false;
		if (shouldShow) {
			final long THROTTLE_MSEC = THROTTLE_SECONDS * 1000;
			long lastTime = lastShownTime;
			long currTime = System.currentTimeMillis();
			// The notice is refused within 180000 ms of the last one shown. lastShownTime is
			// updated only when the notice is allowed.
			if (currTime - THROTTLE_MSEC < lastTime) {
				return false;
			}
			lastShownTime = currTime;
		}
		return shouldShow;
	}
}
