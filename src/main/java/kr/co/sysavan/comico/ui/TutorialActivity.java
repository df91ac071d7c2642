/*
 * Steps through tutorial pages on each tap of the background, showing each page together with its
 * overlay and arrow views, and finishes after the last page. Two page sets are chosen by
 * AppConfig.useGuts19: seven pages, or eight with page 06. A RotatingView on top draws an image
 * that swings toward the device orientation, using a damped spring driven by
 * OrientationEventListener. Any exception during setup is logged and closes the screen.
 */
package kr.co.sysavan.comico.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.RelativeLayout;

import kr.co.sysavan.comico.ActivityRegistry;
import kr.co.sysavan.comico.AppConfig;
import kr.co.sysavan.comico.ComicoUtils;
import kr.co.sysavan.comico.R;
import kr.co.sysavan.sspatcher.LogUtil2;

public class TutorialActivity extends Activity {

	/**
	 * Parallel arrays indexed by step; a 0 entry means that page has no such view.
	 */
	int[] pageIds = null;
	int[] overlayIds = null;
	int[] arrowIds = null;
	
	RelativeLayout background = null;
	/**
	 * Starts at -1 so that the first click, which onCreate makes itself, shows page 0.
	 */
	int step = -1;
	
	OrientationEventListener orientationListener = null;
	float deviceAngle= 0;
	RotatingView rotatingView = null;
	
	Bitmap image = null;
	
	public static void start(Activity source) {
		Class tutorialScreen = ActivityRegistry.getInstance().getScreen("tutorial");
		Intent intent = new Intent(source, tutorialScreen);
		if (source != null) {
			source.startActivity(intent);
			source.overridePendingTransition(0, 0);
		}
	}

	private void initIds(){
		if(AppConfig.useGuts19){
			pageIds = new int[] {
				R.id.tutorial_01_00,
				R.id.tutorial_02_00,
				R.id.tutorial_03_00,
				R.id.tutorial_04_00,
				R.id.tutorial_05_00,
				R.id.tutorial_07_00,
				R.id.tutorial_08_00,
			};
			overlayIds = new int[] {
				0,
				R.id.tutorial_02_01,
				R.id.tutorial_03_01,
				R.id.tutorial_04_01,
				0,
				R.id.tutorial_07_01,
				0
			};
			arrowIds = new int[]{
				 0,
				 0,
				 0,
				 0,
				 R.id.tutorial_05_02,
				 0,
				 0
			};

			// Without page 06, this overlay is not in overlayIds, so hideAll would never hide it;
			// it is removed here once.
			findViewById(R.id.tutorial_05_01).setVisibility(View.GONE);
		}else{
			pageIds = new int[] {
					R.id.tutorial_01_00,
					R.id.tutorial_02_00,
					R.id.tutorial_03_00,
					R.id.tutorial_04_00,
					R.id.tutorial_05_00,
					R.id.tutorial_06_00,
					R.id.tutorial_07_00,
					R.id.tutorial_08_00,
			};
			overlayIds = new int[] {
					0,
					R.id.tutorial_02_01,
					R.id.tutorial_03_01,
					R.id.tutorial_04_01,
					R.id.tutorial_05_01,
					0,
					R.id.tutorial_07_01,
					0
			};
			arrowIds = new int[]{
					0,
					0,
					0,
					0,
					R.id.tutorial_05_02,
					R.id.tutorial_05_02,
					0,
					0
			};
		}
	}
	
	/**
	 * Hides every view listed in the three arrays, skipping 0 entries.
	 */
	void hideAll(){
		for(int id : pageIds ){
			if(id != 0){
				findViewById(id).setVisibility(View.INVISIBLE);
			}
		}
		for(int id : overlayIds ){
			if(id != 0){
				findViewById(id).setVisibility(View.INVISIBLE);
			}
		}
		for(int id : arrowIds ){
			if(id != 0){
				findViewById(id).setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.act_tutorial);
			
			initIds();
			hideAll();
			
			background = (RelativeLayout)findViewById(R.id.tutorial_bg);
			
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each tap advances one page. With eight pages, the ninth tap makes step 8 and
					// finishes.
					step ++;
					if(step < pageIds.length){
						hideAll();
						View target = null;
						target = findViewById(pageIds[step]);
						if(target != null){
							target.setVisibility(View.VISIBLE);
						}
						target = findViewById(overlayIds[step]);
						if(target != null){
							target.setVisibility(View.VISIBLE);
						}
						target = findViewById(arrowIds[step]);
						if(target != null){
							target.setVisibility(View.VISIBLE);
						}
					}else{
						finish();
					}
				}
			};
						
			background.setOnClickListener(clickListener);
			clickListener.onClick(null);
			
			rotatingView = new RotatingView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			rotatingView.setLayoutParams(params);
			background.addView(rotatingView);
			

			orientationListener = new OrientationEventListener(this,SensorManager.SENSOR_DELAY_UI) {
				@Override
				public void onOrientationChanged(int targetAngle) {
                	// Negative angles, which the listener reports when orientation is unknown,
                	// keep the last known angle.
                	if(targetAngle >= 0) deviceAngle = targetAngle;
                	// The frame clock restarts at this event, so the next draw measures its time
                	// step from here.
                	rotatingView.lastFrameTime = System.currentTimeMillis();
                	rotatingView.invalidate();
				}
			};
			image = BitmapFactory.decodeResource(getResources(), R.drawable.junchaho);
			
		}catch(Exception e){
			LogUtil2.logErrorWithThrowable("Act_Tutorial", "Unknown error", e);
			finish();
		}
	}

	
	
	@Override
	protected void onPause() {
		super.onPause();
		// The sensor listener runs only while the screen is resumed. The bitmap is recycled only
		// when finishing, and onDraw then draws nothing.
		orientationListener.disable();
		if(isFinishing()){
			if(image!=null){
				image.recycle();
				image=null;
			}
		}
	}



	@Override
	protected void onResume() {
		super.onResume();
		orientationListener.enable();
	}

	
	
	class RotatingView extends View{
	
	    float angle = 0;
	    float velocity = 0;
	    
	    public long lastFrameTime = System.currentTimeMillis();
	    
	    Paint paint= new Paint(Paint.DITHER_FLAG |Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	    Rect bounds = new Rect(0, -10, ComicoUtils.dpToPx(95.0F), ComicoUtils.dpToPx(372.0F) - 10);
	    
		public RotatingView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			if (image != null) {
				// The time step is capped at 33 ms, so a long gap between draws cannot kick the
				// image too hard.
				long frameDelta = Math.min(33, System.currentTimeMillis() - lastFrameTime);
				lastFrameTime = System.currentTimeMillis();
				
				// 가까운 방향으로 회전하도록 두 차이 중 작은 쪽을 쓴다
				float dd = deviceAngle-angle;
				float dd2 = deviceAngle-angle-360;
				// Chooses whichever difference is smaller in size. For example, with deviceAngle
				// 350 and angle 10, dd is 340 and dd2 is -20, so the image turns -20 degrees.
				float diff = Math.abs(dd) < Math.abs(dd2) ? dd : dd2;
				// Spring step: a -20 degree difference over 33 ms adds -0.66 to velocity. Velocity
				// then decays by 0.9 each frame.
				velocity += diff * frameDelta / 1000f;
				angle += velocity;
				velocity *= 0.9f;
				// A redraw is scheduled every 33 ms until the motion has almost stopped.
				if(Math.abs(velocity) > 0.0001f) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					},33);
				}
				
				// Rotates about the top center of the bounds, against the device angle.
				canvas.rotate(-angle, bounds.width() / 2, 0);
				canvas.drawBitmap(image, null, bounds, paint);
			}
		}
	}
}
