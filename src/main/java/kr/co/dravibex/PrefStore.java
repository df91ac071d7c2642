package kr.co.dravibex;

import android.content.Context;
import android.content.SharedPreferences;

import com.rentanix.adlib.util.LogUtil;

import java.io.File;

public final class PrefStore {
    /**
     * Every read and write of these flags uses this file name, including the direct write in
     * DravibexAd.loadAd, so the two literals must stay equal.
     */
    private final String prefName = "dravibexPref";
    private static PrefStore instance = null;

    public enum AdType {
        ICON,
        BANNER,
        INTERSTITIAL,
        INTRO,
        HOME_SECTION,
        VIRTUAL
    }

    /** 광고 표출 화면이 전체, 아이콘, 배너, 가상광고 중 어떤 형태인지 결정한다. */
    public enum DisplayMode {
        FULL,
        ICON,
        BANNER,
        VIRTUAL
    }

    /** 갭핑 메뉴 상태를 결정한다. ALL, 닫기 전용, 닫기 제외, 메뉴 없음 중 하나를 선택한다. */
    public enum MenuState {
    	/**
    	 * 모든 메뉴를 보여준다.
    	 */
        ALL,
        /**
         * 닫기 메뉴만 보여준다.
         */
        CLOSE_ONLY,
        /**
         * 닫기 기능을 제외한 나머지 메뉴를 보여준다.
         */
        CLOSE_EXCEPT,
        /**
         * 메뉴를 사용하지 않도록 설정한다.
         */
        DISABLE
    }
    
    /** 광고가 표출될 위치의 코드 */
    public enum ScreenCorner {
		DEFAULT("BR"),
		TOP_LEFT("TL"), 
		TOP_CENTER("TC"), 
		TOP_RIGHT("TR"),
		MIDDLE_LEFT("ML"),
		MIDDLE_CENTER("MC"),
		MIDDLE_RIGHT("MR"),
		BOTTOM_LEFT("BL"),
		BOTTOM_CENTER("BC"),
		BOTTOM_RIGHT("BR");
		
		private String code;
		
		ScreenCorner(String code) {
			this.code = code;
		}
		
		public final String getCode() {
			return this.code;
		}
	};
    
    
    public enum VerticalAlign {
    	TOP,
    	CENTER,
    	BOTTOM
    }
    
    public enum HorizontalSide {
    	LEFT,
    	RIGHT
    }

    public PrefStore() {}
    
    /**
     * Lazily creates one shared store. Synchronized so two threads calling first at once cannot
     * each build an instance.
     */
    public static synchronized PrefStore getInstance() {
        if(instance == null) {
            instance = new PrefStore();
        }
        return instance;
    }

    /**
     * Returns false when the context is null, the key is absent or the read throws, so callers
     * cannot tell "never set" from "set to false".
     */
    public final boolean readFlag(Context context, String name) {
        boolean flag = false;
        try {
            synchronized(this) {
                if(context != null) {
                    SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    flag = prefs.getBoolean(name, false);
                }
            }
        } catch(Exception e) {
            LogUtil.getInstance().exception(this.getClass(), e);
        }
        return flag;
    }

    /**
     * Deletes children depth first, because File.delete only removes empty directories. It stops
     * at the first child that fails and returns false, leaving the rest in place.
     */
    final boolean deleteRecursively(File fileOrDirectory) {
        boolean result = false;
        if(fileOrDirectory.isDirectory()) {
            // list() can return null on an I/O error, and the loop below does not guard against
            // it.
            String[] children = fileOrDirectory.list();
            for(int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(fileOrDirectory, children[i]));
                if (!success) {
                    return result;
                }
            }
        }
        result = fileOrDirectory.delete();
        return result;
    }
}
