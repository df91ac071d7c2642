/*
 * Mutable data holder read by PushScheduler; action starts as an empty string, not null.
 */
package kr.co.sysavan.comico;

/**
 * One local push that the server asks for (user_info.push[]): fireTime as yyyyMMddHHmmss (GMT),
 * action dailycomic|freecomic|mycomic.
 */
public class PushItem {
	public int type = 0;
	public String fireTime = null;
	public String message = null;
	public String action = "";
}
