/*
 * Holds push notification settings and the choice of provider until they are written into
 * PushManager. Each provider type has a static factory that builds an instance and fills that
 * provider's keys, and the chained setters then adjust fields. apply copies the launcher class,
 * channel, icon, color, defaults and foreground flags into PushManager. Unless useDefaults is set,
 * apply then asks PushManager to refresh the registration. The launcher class name is looked up
 * once, when the builder is constructed.
 */
package kr.co.sysavan.sspush;

import android.content.Context;
import android.content.Intent;

import kr.co.sysavan.sspatcher.LogUtil2;

public class PushBuilder {
    public final String senderId;
    public final PushManager.ProviderType provider;
    /*package*/ final Context appContext;

    public String launcherClassName = "";
    public String channelName = "";
    public int largeIconRes = 0;
    public int smallIconRes = 0;
    // opaque gray, 0xFF9E9E9E
    public int smallIconColor = -6381922;
    public boolean useDefaults = false;
    public boolean showInForeground = false;
    public boolean wakeOn = true;
    public String defaultSenderId = "__default__sender__id__";

    public String baiduChannelId = null;
    public String xiaomiAppId = null;
    public String xiaomiAppKey = null;

    /**
     * The field initializers run first, so launcherClassName stays empty whenever the launcher
     * lookup below throws.
     */
    private PushBuilder(Context context, String senderId, PushManager.ProviderType provider) {
        this.appContext = context.getApplicationContext();
        this.senderId = senderId;
        this.provider = provider;

        // getLaunchIntentForPackage returns null when the package has no launcher activity; that,
        // like a null component, is caught below.
        try {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            this.launcherClassName = intent.getComponent().getClassName();
        } catch (Exception e) {
            LogUtil2.logErrorWithThrowable(PushManager.LOG_TAG, "", e);
        }
    }

    public static PushBuilder create(Context context, String senderId) {
        // Passes 0 for both icon and color, so a builder from create carries color 0 rather than
        // the gray field default.
        return createGcm(context, senderId, 0, 0);
    }

    public static PushBuilder createGcm(Context context, String senderId, int smallIconRes, int smallIconColor) {
        PushBuilder builder = new PushBuilder(context, senderId, PushManager.ProviderType.GoogleGCM);
        builder.smallIconRes = smallIconRes;
        builder.smallIconColor = smallIconColor;
        return builder;
    }

    public static PushBuilder createBaidu(Context context, String senderId, String baiduAppId) {
        PushBuilder builder = new PushBuilder(context, senderId, PushManager.ProviderType.Baidu);
        // The Baidu app id argument is stored in baiduChannelId.
        builder.baiduChannelId = baiduAppId;
        return builder;
    }

    public static PushBuilder createXiaomi(Context context, String senderId, String xiaomiAppId, String xiaomiAppKey) {
        PushBuilder builder = new PushBuilder(context, senderId, PushManager.ProviderType.XiaomiMiPush);
        builder.xiaomiAppId = xiaomiAppId;
        builder.xiaomiAppKey = xiaomiAppKey;
        return builder;
    }

    public static PushBuilder createAmazon(Context context, String senderId) {
        return new PushBuilder(context, senderId, PushManager.ProviderType.AmazonADM);
    }

    public static PushBuilder createNone(Context context, String senderId) {
        return new PushBuilder(context, senderId, PushManager.ProviderType.None);
    }

    /**
     * Returns this so calls can be chained after a factory, e.g. createGcm(ctx, id, 0,
     * 0).setSmallIcon(icon, color).setShowInForeground(true).
     */
    public PushBuilder setSmallIcon(int smallIconRes, int smallIconColor) {
        this.smallIconRes = smallIconRes;
        this.smallIconColor = smallIconColor;
        return this;
    }

    public PushBuilder setShowInForeground(boolean showInForeground) {
        this.showInForeground = showInForeground;
        return this;
    }

    /**
     * Each setter receives the passed context, not appContext, and the registration refresh runs
     * last, after every setting has been stored.
     */
    void apply(Context context) {
        PushManager.setLauncherClassName(context, launcherClassName);
        PushManager.setChannelName(context, channelName);
        PushManager.setLargeIconRes(context, largeIconRes);
        PushManager.setSmallIconRes(context, smallIconRes);
        PushManager.setSmallIconColor(context, smallIconColor);
        PushManager.setUseDefaults(context, useDefaults);
        PushManager.setShowInForeground(context, showInForeground);

        // With useDefaults true, no registration refresh is requested here.
        if (useDefaults == false) {
            PushManager.refreshRegistration(context);
        }
    }

    public PushBuilder setWakeOn(boolean wakeOn) {
        this.wakeOn = wakeOn;
        return this;
    }
}
