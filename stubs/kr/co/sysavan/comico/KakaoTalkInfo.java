// Stand-in for the KakaoTalk messenger SDK's info class, which can't be had: it only asks the
// package manager whether the KakaoTalk app is installed.
package kr.co.sysavan.comico;

import android.content.Context;

public class KakaoTalkInfo {
	private final Context context;

	private KakaoTalkInfo(Context context) { this.context = context; }

	public static KakaoTalkInfo getInstance(Context context) { return new KakaoTalkInfo(context); }

	public boolean isInstalled() {
		return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
	}
}
