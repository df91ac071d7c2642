/*
 * Draws up to three tappable icons (close, replay, sound) from app assets on a translucent
 * SurfaceView placed over other surfaces, and reports taps to an IntCallback. Setting an icon's
 * path enables it. layoutMenu then puts rectangles under keys 0 close, 1 replay and 2 sound, lined
 * up from the right edge, and redraw and the press highlight paint every rectangle by its key. A
 * press dims the icon on ACTION_DOWN, and ACTION_UP inside a rectangle calls onResult with that
 * key.
 */
package com.rentanix.adlib.dravibex.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.rentanix.adlib.dravibex.util.DravibexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ViewDravibexMenu extends SurfaceView{

	private final int iconSize = 100;
	private IntCallback listener;	

	private SurfaceHolder holder;
	private HashMap<Integer, Rect> itemRects = new HashMap<Integer, Rect>();

	private Context context;
	/**
	 * The constructor turns these 35 dp into pixels, so a density of 2.0 gives 70 px; the value is
	 * used for both icon size and spacing.
	 */
	private int iconPx = 35;

	private boolean hasClose = false;
	private boolean hasReplay = false;
	private boolean hasSound = false;
	
	private String closePath = "";
	private String replayPath = "";
	private String soundPath = "";
	
	public ViewDravibexMenu(Context context, IntCallback l) {
		super(context);
		this.context = context;
		this.listener = l;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm =(WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		this.iconPx = (int) (iconPx * dm.density);

		this.holder = getHolder();
		this.holder.setFormat(PixelFormat.TRANSLUCENT);
		this.setZOrderOnTop(true);
	}

	private String pathFor(int type) {
		String path = "";
		switch(type) {
		case 0 :
			path = this.closePath;
			break;
		case 1 :
			path = this.replayPath;
			break;
		case 2 :
			path = this.soundPath;
			break;
		default:
			break;
		}
		return path;
	}

	private void drawIcon(Canvas canvas, String url, Rect rect, Paint paint) {
		InputStream is = null;
		AssetManager manager = this.context.getAssets();
		if(manager == null) {
			DravibexLogger.logInfo("ASSETMANAGER IS NULL");
		}else{
			try {
				is = manager.open(url);
				// The asset is decoded, scaled to an iconPx square and recycled on every draw, so
				// each redraw reads it again.
				Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is), this.iconPx, this.iconPx, true);
				canvas.drawBitmap(bitmap, null, rect, paint);
				bitmap.recycle();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(is != null) {					
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true for any event inside a rectangle, so the whole gesture is consumed, but only
	 * ACTION_UP calls the listener. Rectangles never overlap, so at most one key can match.
	 */
	private boolean dispatchTouch(int x, int y, int type){
		synchronized(itemRects){
			if(itemRects.size() != 0){
				for(Integer key : itemRects.keySet()){
					Rect rect = itemRects.get(key);
					if(rect.contains(x, y)){
						if(type == MotionEvent.ACTION_UP)
							listener.onResult(key);
						return true;	
					}
				}
			}
			return false;
		}
	}
	
	public final void redraw(){
		synchronized(holder){
			Canvas c = holder.lockCanvas();
			if(c != null){
				try{
					c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
					if(itemRects.size() != 0){
						for(Integer key : itemRects.keySet()){
							Rect item = itemRects.get(key);
							drawIcon(c, pathFor(key), item, null);
						}
					}
				}finally{
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}
	
	/**
	 * With width 1080, iconPx 70 and h 0.8 on a 1920 px height, close is at x 1000..1070 and y
	 * 1536..1606, sound at 930 and replay at 860, with no gaps and a 10 px right margin. It must
	 * run after measurement, or a zero width gives negative x.
	 */
	public final void layoutMenu(float h) {
		int width = this.getWidth() - iconPx - 10;
		int height = (int) (this.getHeight() * h);
		if(hasClose) {
			itemRects.put(0, new Rect(width, height, width + iconPx, height + iconPx));
			width -= iconPx;
		}
		if(hasSound) {
			itemRects.put(2, new Rect(width, height, width + iconPx, height + iconPx));
			width -= iconPx;
		}
		if(hasReplay){
			itemRects.put(1, new Rect(width, height, width + iconPx, height + iconPx));
		}
		redraw();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);
		boolean result;
		int x = (int) e.getX();
		int y = (int) e.getY();
		int action = e.getAction();
		if(action != MotionEvent.ACTION_MOVE)
			setMenuAlpha(x, y, action);
		result = dispatchTouch(x, y, action);
		return result;
	}

	public void setClosePath(String path) {
		this.hasClose = true;
		this.closePath = path;
	}

	/**
	 * A pressed icon is drawn at alpha 100 of 255; on ACTION_UP every icon is drawn again at full
	 * opacity.
	 */
	public void setMenuAlpha(int x, int y, int action){
		Paint paint = new Paint();
		paint.setAlpha(100);
		synchronized(holder){
			Canvas c = holder.lockCanvas();
			if(c != null){
				try{
					c.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
					if(itemRects.size() != 0){
						for(Integer key : itemRects.keySet()){
							Rect item = itemRects.get(key);
							if(item.contains(x, y) && action == MotionEvent.ACTION_DOWN){
								drawIcon(c, pathFor(key), item, paint);
							}else{
								if(action != MotionEvent.ACTION_MOVE)
									drawIcon(c, pathFor(key), item, null);
							}
						}
					}	
				}finally{
					holder.unlockCanvasAndPost(c);
				}
			}
		}
	}

	public void setReplayPath(String path) {
		this.hasReplay = true;
		this.replayPath = path;
	}

	public void setSoundPath(String path) {
		this.hasSound = true;
		this.soundPath = path;
	}
	
}
