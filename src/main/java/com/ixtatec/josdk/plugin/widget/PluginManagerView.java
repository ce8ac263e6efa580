/*
 * Runs a floating overlay window whose add, remove and state changes are driven by an activity's
 * lifecycle callbacks. The overlay has three states: a collapsed drag bar, an expanded sidebar,
 * and a plugin view; switchState moves between them. onActivityCreate posts message 4, which only
 * on the first call schedules message 3 one second later to mark the handler ready.
 * onActivityResume posts message 0, which retries every 500 ms until both flags are set, then
 * re-adds the window and restores its state and last dragged position. Static fields carry the
 * state, position and sensor hiding across instances, and account screens are swapped into either
 * the top-left sidebar or a centered container.
 */
package com.ixtatec.josdk.plugin.widget;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixtatec.josdk.CommonUtil;
import com.ixtatec.josdk.DeviceInfo;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.UserSession;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PluginManagerView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	
	/**
	 * Static guard, so message 4 schedules the readiness message only once for all instances.
	 */
	public static boolean initialized = false;
	
	
	public FrameLayout dialogContainer;
	
	public FrameLayout purchaseDialog;
	
	/**
	 * Set by message 3; until then message 0 keeps rescheduling itself.
	 */
	private static boolean handlerReady = false;
	/**
	 * Set when the face-down gesture hides the overlay, so message 0 keeps a re-added window
	 * hidden.
	 */
	private static boolean hiddenBySensor = false;
	/**
	 * True until the first message 0 runs, so the first show opens the sidebar rather than the
	 * drag bar.
	 */
	private static boolean firstShow = true;
	private static View pendingView;
	
	public ViewHandler viewHandler;
	
	/**
	 * Last dragged position, written by moveWindow; null until the first drag, and message 0
	 * reapplies it when the window is re-added.
	 */
	private static Integer savedX = null;
	private static Integer savedY = null;
	
	/**
	 * Must be true for an outside touch to collapse the plugin view state in onTouch.
	 */
	public boolean plugViewVisible = false;
	public boolean active = false;
	
	/**
	 * previousState is where a drag-bar click returns to; currentState selects what message 0
	 * restores and which outside-touch rule applies.
	 */
	private static ViewState previousState = ViewState.ShowManager;
	private static ViewState currentState = ViewState.ShowDrag;

	private static View plugView;
	
	private RelativeLayout sidebar;
	private RelativeLayout pluginContainer;
	private View controlCenterView;
	private ImageView dragBar;
	
	private UserContainerView userContainerView;
	private UserPorfileView userPorfileView;
	private UserMsgListView userMsgListView;
	private QuickUserPorfileView quickUserPorfileView;
	private BindPhoneLoginView bindPhoneLoginView;
	
	private LoginView loginView; 
	
	private SensorManager sensorManager;
	private WindowManager windowManager;
	/**
	 * Window parameters for the overlay; updateLayoutParams reassigns this to the view's own
	 * params, so both stay the same object.
	 */
	private WindowManager.LayoutParams layoutParams;
	private Context appContext;
	public Activity activity;
	/**
	 * switchState plays this only when it is non-null.
	 */
	private Animation animation;
	
	/**
	 * ShowDrag shows only the drag bar, ShowManager shows the sidebar, and ShowPlugView hides the
	 * sidebar and keeps the plain icon.
	 */
	enum ViewState{
		ShowDrag,
		ShowManager,
		ShowPlugView
	}
	
	/**
	 * Bound to the activity's main looper, so window changes run on the UI thread; code 0 shows
	 * the window, 3 marks ready, 4 runs first-time init, 5 shows a tip image.
	 */
	class ViewHandler extends Handler {
		ViewHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				// Without an activity there is no window manager to attach to, so the message is
				// dropped instead of retried.
				if (activity == null) break;
				
				// Polls every 500 ms until onActivityResume has set active and message 3 has set
				// handlerReady, about one second after the first onActivityCreate.
				if (!active || !handlerReady) {
					sendEmptyMessageDelayed(0, 500); break;
				}
				
				try {
					WindowManager wm = activity.getWindowManager();
					
					// For this one activity class, the window manager taken in the constructor is
					// used with TYPE_SYSTEM_ALERT. onActivityPause and updateLayoutParams check
					// the same type so that they pick the matching manager.
					if (activity.getClass().getName().equals("com.apportable.activity.VerdeActivity")) {
						if (appContext.checkPermission("android.permission.SYSTEM_ALERT_WINDOW",
								Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
							try{activity.getPackageManager().getPackageInfo("miui", 0);}catch (Exception e){}
						}

						layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
						wm = windowManager;
					}
					
					// Removes the view first, because WindowManager rejects a view that is still
					// attached.
					if (null != getParent()){
						wm.removeView(PluginManagerView.this);
					}
					
					wm.addView(PluginManagerView.this, layoutParams);
				}catch(Exception e) {
					e.printStackTrace();
				}
				
				// On first show or a saved sidebar state, the sidebar opens. A plugin view state
				// reopens only if plugView exists; anything else collapses to the drag bar. None
				// of these animate, since the window was just added.
				if (firstShow || currentState == ViewState.ShowManager) {
					// switch to sidebar from drag-bar
					switchState(ViewState.ShowDrag, ViewState.ShowManager, false);
					
					firstShow = false;
				}else
				if (currentState == ViewState.ShowPlugView && plugView != null) {
					// switch to plugview
					switchState(ViewState.ShowManager, ViewState.ShowPlugView, false);
				}else{
					// switch to drag-bar
					switchState(ViewState.ShowManager, ViewState.ShowDrag, false);
				}
				
				// For example, savedX 120 and savedY 300 put the window's top-left at that point,
				// because the gravity is LEFT|TOP.
				if (savedX != null && savedY != null) {
					WindowManager.LayoutParams lp = (WindowManager.LayoutParams)getLayoutParams();
					lp.x = savedX;
					lp.y = savedY;
					
					updateLayoutParams(lp);
				}

				setVisibility(hiddenBySensor ? View.GONE : View.VISIBLE);

				
				// Clears any queued retries so the window is not added a second time.
				removeMessages(0); break;
			}
			case 3: {
				handlerReady=true;
				// The tip image is shown only when the face-down gesture is enabled.
				if (sensorEnabled) sendEmptyMessage(5);
				pendingView = null;

				break;
			}
			case 4:
				if (initialized) break;
				
				initialized = true;
				
				sendEmptyMessageDelayed(3, 1000);
				
				break;
				
			case 5: 
				// Shows the tip image alone in the dialog container for 3000 ms, then removes it
				// and hides the container.
				final ImageView imageView = new ImageView(PluginManagerView.this.getContext());
				imageView.setImageBitmap(CommonUtil.decodeResource(PluginManagerView.this.getContext(), ResourceUtil.getDrawableId(getContext(), "gg_plugin_gg_tip")));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				PluginManagerView.this.dialogContainer.removeAllViews();
				PluginManagerView.this.dialogContainer.addView(imageView);
				PluginManagerView.this.dialogContainer.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						PluginManagerView.this.dialogContainer.removeView(imageView);
						PluginManagerView.this.dialogContainer.setVisibility(View.GONE);
					}
				}, 3000);

				break;
				
			}
		}
		
	}

	/**
	 * Inflates the layout, builds every account view and the default window params, then lets
	 * setCurrentView pick the sidebar or the login screen from the session.
	 */
	public PluginManagerView(Context context, Activity activity) {
		super(context);
		
		appContext = context;
		Log.e("<PluginManagerView>", context.getPackageName());
		windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        viewHandler=new ViewHandler(activity.getMainLooper());
        
        LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId(getContext(),"gg_plugin_plugin_center_main"), this);
        pluginContainer = (RelativeLayout) findViewById(ResourceUtil.getViewId(getContext() ,"plugin_container"));
        controlCenterView = findViewById(ResourceUtil.getViewId(getContext(),"plugin_control_center"));
        sidebar = (RelativeLayout) findViewById(ResourceUtil.getViewId(getContext(),"sidebar"));
        dragBar = (ImageView) findViewById(ResourceUtil.getViewId(getContext(),"dragbar"));
        purchaseDialog = (FrameLayout) findViewById(ResourceUtil.getViewId(getContext() ,"purchase_dialog"));
    	purchaseDialog.setVisibility(View.VISIBLE);

        dialogContainer = (FrameLayout) findViewById(ResourceUtil.getViewId(getContext(), "gg_dialog"));
        dialogContainer.setVisibility(View.VISIBLE);
        

        loginView = new LoginView(context);
        
        userContainerView = new UserContainerView(context);
        userMsgListView = new UserMsgListView(context);
        userPorfileView = new UserPorfileView(context);
        quickUserPorfileView = new QuickUserPorfileView(context);
        bindPhoneLoginView = new BindPhoneLoginView(context);

        setOnTouchListener(this);
        dragBar.setOnTouchListener(new DragTouchListener());
        dragBar.setOnClickListener(this);
        
        
    	// Nothing assigns layoutParams before this point, so this block runs for every instance.
    	// The LAST_SUB_WINDOW type is replaced only in the special case handled by message 0.
    	if (layoutParams == null) {
    		// sidebar等菜单的WindowManager.LayoutParams(不获得焦点可点击穿透加FLAG_NOT_FOCUSABLE)
			layoutParams = new WindowManager.LayoutParams();

			layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
					| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			layoutParams.format = PixelFormat.TRANSLUCENT;
			layoutParams.type = WindowManager.LayoutParams.LAST_SUB_WINDOW;
		}

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        
        // Must follow the layoutParams setup, because the show methods write and apply those
        // params.
        setCurrentView();

        new GLSurfaceView(context).setRenderer(new GLSurfaceView.Renderer() {
			
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}
			
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				// Stores the GL renderer string in DeviceInfo.gpuVendor.
				DeviceInfo.gpuVendor = gl.glGetString(GL10.GL_RENDERER);
			}
			
			@Override
			public void onDrawFrame(GL10 gl) {
				
			}
		});

        
        setupListeners();
        
	}
	
	/**
	 * Wires the account views together. A login shows the user container in the sidebar, and a
	 * name click opens the quick or full profile depending on the session. Back and bind results
	 * return to the sidebar, while change-account and bind open centered screens.
	 */
	private void setupListeners() {
		// 登录监听器
		loginView.setListener(new LoginView.LoginViewListener() {
			
			@Override
			public void onLogin() {
				// 显示登陆视图
				showInSidebar(userContainerView);
				
			}
		});
		
		userContainerView.setOnUserContainerListener(new UserContainerView.UserContainerListener() {
			
			@Override
			public void onUserNameClick() {
				// 如果是快速登陆，就显示绑定账号的账号信息
				if (UserSession.getInstance().isQuickGame()) {
					showInPluginContainer(quickUserPorfileView);
				} else {
					// 如果不是快速登陆，就显示账号信息
					showInPluginContainer(userPorfileView);
				}	
			}
			
			@Override
			public void onUserMsgClick() {
				showInPluginContainer(userMsgListView);
			}
		});
		
		userMsgListView.setOnUserMsgListListener(new UserMsgListView.MsgListListener() {
			
			@Override
			public void onBackClick() {
				// 从消息界面返回登陆界面
				showInSidebar(userContainerView);
				
			}
		});
		
		userPorfileView.setOnUserProfileListener(new UserPorfileView.UserProfileListener() {
			
			@Override
			public void onChangeAccountClick() {
				// 切换账号
				setcenterPluginView(loginView);
			}

			@Override
			public void onBackClick() {
				showInSidebar(userContainerView);
				
			}
		});
		
		quickUserPorfileView.setOnQuickUserProfileListener(new QuickUserPorfileView.QuickProfileListener() {
			
			@Override
			public void onBindClick() {
				setcenterPluginView(bindPhoneLoginView);
				
			}

			@Override
			public void onBackClick() {
				showInSidebar(userContainerView);
			}
		});
		
		bindPhoneLoginView.setOnBindLoginViewListener(new BindPhoneLoginView.BindLoginViewListener() {
			
			@Override
			public void onBindSuccess() {
				showInSidebar(userContainerView);
				
			}
			
			@Override
			public void onBindCancel() {
				showInSidebar(userContainerView);
			}
		});

	}
	
	public static String loginProviderAuthority  = "com.ixtatec.assistant.account.provider.LoginInfoProvider";
	/**
	 * Built once when the class loads, so changing loginProviderAuthority later does not change
	 * this URI.
	 */
	public static String loginInfoUri = "content://" + loginProviderAuthority + "/LoginInfo";


	/**
	 * Collapses to the drag bar on a touch outside the window, from either the sidebar or the
	 * plugin view, and returns true only when it collapses.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		

		
		if (currentState == ViewState.ShowManager) {
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			// A down event outside 0..width-1 or 0..height-1 counts as outside, as does
			// ACTION_OUTSIDE, which arrives because of FLAG_WATCH_OUTSIDE_TOUCH; for example, x of
			// -5 on a 200-wide view.
			if (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 || x >= v.getWidth() || y < 0 || y >= v.getHeight())
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// switch to drag-bar from sidebar
				switchState(ViewState.ShowManager, ViewState.ShowDrag, true);
				
				return true;
			}
		}
		
		if (currentState == ViewState.ShowPlugView && plugViewVisible) {
			int x =(int)event.getX();
			int y = (int)event.getY();
			
			if (event.getAction() == MotionEvent.ACTION_DOWN && (x < 0 | x >= v.getWidth() || y < 0|| y >= v.getHeight())
					|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
				// swithc to drag-bar from plugin-view
				switchState(ViewState.ShowPlugView, ViewState.ShowDrag, true);
				
				return true;
			}
		}

		
		
		return false;
	}

	
	public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
		
		// Message 4 starts the one-time readiness delay; the window is not shown here.
		viewHandler.sendEmptyMessage(4);
	}
	
	public void onActivityResume(Activity activity) {
		active = true;
		this.activity = activity;
		// Listens to the accelerometer only while resumed; onActivityPause unregisters it.
		if (sensorManager != null)
			sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
		
		viewHandler.sendEmptyMessage(0);
	}
	
	public void onActivityPause(Activity activity) {
		// Acts only for the activity last passed in, so pausing some other activity leaves the
		// overlay in place.
		if (this.activity == activity) {
			active = false;
			viewHandler.removeMessages(0);
			
			WindowManager wm = activity.getWindowManager();
			// Picks the same kind of window manager that message 0 used to add the view.
			if (layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
				wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			}
			

			try {
				wm.removeView(this);
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			if (sensorManager != null) {
				sensorManager.unregisterListener(shakeListener);
			}
			
		}
	}
	
	public void onActivityDestroy(Activity activity) {
		
	}
	
	/**
	 * Clearing FLAG_NOT_FOCUSABLE lets the window take key and input-method focus; setting it
	 * passes focus back to the app.
	 */
	public void setWindowFocusable(boolean focusable) {
		try {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) getLayoutParams();
			if (focusable) {
				lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}else{
				lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			}
			
			updateLayoutParams(lp);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Gates both the face-down gesture and the tip shown by message 3.
	 */
	private boolean sensorEnabled = false;
	private SensorEventListener shakeListener = new SensorEventListener() {
		long lastShakeTime = 0;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!sensorEnabled || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
			
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			// Readings count as face-down when z is below -8 and x and y lie within -5 to 5, e.g.
			// (1, -2, -9.6). Each qualifying reading more than 1500 ms after the last toggle flips
			// visibility and records the change in hiddenBySensor.
			if (z < -8 && x < 5 && x > -5 && y < 5 && y > -5) {
				if (System.currentTimeMillis() - lastShakeTime > 1500) {
					if (getVisibility() != View.GONE) {
						hiddenBySensor = true;
						setVisibility(View.GONE);
					}else{
						setVisibility(View.VISIBLE);
						hiddenBySensor = false;
					}
					
					lastShakeTime = System.currentTimeMillis();
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};
	
	/**
	 * Drags the window by the drag bar. A move becomes a drag once it reaches a quarter of the
	 * bar's width or height, and after that the events are consumed.
	 */
	class DragTouchListener implements OnTouchListener {
		
		private int touchX;
		private int touchY;
		private int downX;
		private int downY;
		private boolean dragging = false;
		private int startX;
		private int startY;
		private int maxX;
		private int maxY;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();
			
			boolean consumed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// The bounds are the decor view size minus the visible part. For example, a
				// 1080-wide decor view and a 120-wide bar clamp x to 0..960.
				maxX = activity.getWindow().getDecorView().getRight() - activity.getWindow().getDecorView().getLeft();
				maxY = activity.getWindow().getDecorView().getBottom() - activity.getWindow().getDecorView().getTop();
				
				if (currentState == ViewState.ShowDrag) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dragBar.getLayoutParams();
					
					// Clears the bar's margins when the window sits on the left or top edge.
					if (layoutParams.x == 0 || layoutParams.y == 0) {
						lp.rightMargin = 0;
						lp.bottomMargin = 0;
						lp.topMargin = 0;
						lp.leftMargin = 0;
					}
					dragBar.setLayoutParams(lp);
					
					maxX -= dragBar.getWidth();
					maxY -= dragBar.getHeight();
				}else
				if (currentState == ViewState.ShowManager) {
					maxX -= sidebar.getWidth();
					maxY -= sidebar.getHeight();
				}
					
				dragging = false;
				downX = (int) event.getRawX();
				downY = (int) event.getRawY();
				// Drag offsets are applied to the window position captured at the down event, not
				// to the latest position.
				startX = layoutParams.x;
				startY = layoutParams.y;
				
				break;
			}
			case MotionEvent.ACTION_UP:
				if (dragging && currentState == ViewState.ShowDrag) {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dragBar.getLayoutParams();
					
					dragBar.setLayoutParams(lp);
				}
				
				// Returning true on the up event after a drag stops the drag bar's onClick from
				// firing.
				consumed = dragging; 
				dragging = false;
				
				break;
				
			case MotionEvent.ACTION_MOVE: 
				if (dragging) {
					moveWindow(startX, startY, touchX - downX, touchY - downY, maxX, maxY);
				}else{
					// For example, an 80 by 80 bar needs a 20 px move on either axis before
					// dragging starts.
					if (Math.abs(touchX - downX) >= v.getWidth()/4 || Math.abs(touchY - downY) >= v.getHeight()/4) 
						dragging = true;
				}
				
				consumed = dragging;
				
				break;
			}

			return consumed;
			
		}
		
	}

	
	@Override
	public void onClick(View v) {
		
		// Toggles the view: from the drag bar it returns to previousState, and from any other
		// state it collapses to the drag bar, with animation.
		if (v.getId() == ResourceUtil.getViewId(getContext(),"dragbar")) {
			if (currentState == ViewState.ShowDrag) {
				// switch to sidebar from drag-bar
				switchState(ViewState.ShowDrag, previousState, true);
			}else {
				// switch to drag-bar from sidebar or plugview
				switchState(currentState, ViewState.ShowDrag, true);					
			}
		}
		
	}

	
	private void moveWindow(int fromX, int fromY, int dx, int dy, int maxX, int maxY) {
		// Clamps the new position to 0..max on each axis and saves it into the static fields, so a
		// re-added window keeps its place.
		savedX = layoutParams.x = Math.min(maxX, Math.max(0, dx + fromX));
		savedY = layoutParams.y = Math.min(maxY, Math.max(0,  dy + fromY));
		updateLayoutParams(layoutParams);
	}
	
	/**
	 * Stores the params on the view, then pushes them to the window manager; before an activity is
	 * set, only the view keeps them.
	 */
	private void updateLayoutParams(WindowManager.LayoutParams lp) {
		setLayoutParams(lp);
		
		if (activity != null) {
			try {
				WindowManager wm = activity.getWindowManager();
				if (layoutParams.type == WindowManager.LayoutParams.TYPE_SYSTEM_ALERT) {
					wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				}
				wm.updateViewLayout(this, lp);
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// Re-reads the params so that layoutParams and the view share one object.
			layoutParams = (WindowManager.LayoutParams) getLayoutParams();
		}
	}
	
	private void switchState(ViewState from, ViewState to, boolean animate) {
		// Records the from state so a later drag-bar click can return to it.
		previousState = from;
		currentState = to;
		
		// The plugin view state only hides the sidebar, and it resets the window size only when
		// animating with an animation set.
		if (to == ViewState.ShowPlugView) {
			dragBar.setImageBitmap(CommonUtil.decodeResource(getContext(),ResourceUtil.getDrawableId(getContext(),"gg_plugin_icon")));
			sidebar.setVisibility(View.GONE);
			if (animate && animation != null) updateLayoutParams((WindowManager.LayoutParams) getLayoutParams());
		}else{
			if (to == ViewState.ShowManager) {
				dragBar.setImageBitmap(CommonUtil.decodeResource(getContext(),ResourceUtil.getDrawableId(getContext(),"gg_plugin_icon")));
				sidebar.setVisibility(View.VISIBLE);
				
				if (animate && animation != null) sidebar.startAnimation(animation);
			}else{
				sidebar.setVisibility(View.GONE);
				dragBar.setImageBitmap(CommonUtil.decodeResource(getContext(), ResourceUtil.getDrawableId(getContext(), "gg_plugin_icon_checked")));
				
				if (animate && animation != null) dragBar.startAnimation(animation);
				
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)dragBar.getLayoutParams();
				dragBar.setLayoutParams(lp);
			}
			
			// Resets to wrap content so the window shrinks or grows to the newly visible parts.
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			
			updateLayoutParams(layoutParams);
		}
		
		invalidate();
	}
	
	//设置中心游戏界面
	public void setcenterPluginView(View view) {
		
		// Shows the view centered and focusable in place of the control center, so the screen can
		// take text input.
		pluginContainer.setVisibility(View.VISIBLE);
		pluginContainer.removeAllViews();		
		pluginContainer.addView(view);
		
		controlCenterView.setVisibility(View.GONE);
		
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		
		updateLayoutParams(layoutParams);
		
		setWindowFocusable(true);
	}
	
	//已登录显示侧边栏角色信息，否则显示登录界面
	public void setCurrentView() {
		// A saved token leads to the sidebar user container; without one, the centered login
		// screen is shown.
		if (UserSession.getInstance().hasToken()) {
			showInSidebar(userContainerView);
		} else {
			setcenterPluginView(loginView);
		}
	}
	
	//显示到侧边登陆管理视图
	public void showInSidebar(View view) {
		// Returns to the top-left, non-focusable window with outside-touch watching, and puts the
		// view into the sidebar.
		pluginContainer.removeAllViews();
		pluginContainer.setVisibility(View.GONE);
		controlCenterView.setVisibility(View.VISIBLE);
		
		sidebar.removeAllViews();
		sidebar.addView(view);
		
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		
		updateLayoutParams(layoutParams);
		setWindowFocusable(false);
	}
	
	//切换到中间vie角色登陆/信息界面
	public void showInPluginContainer(View view) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		// Needs activity to be set before it is called, because it reads the display size from it.
		this.activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		pluginContainer.setVisibility(View.VISIBLE);
		pluginContainer.removeAllViews();
		ViewGroup.LayoutParams pcparams = pluginContainer.getLayoutParams();
		// Sizes the container to half the screen height and five sixths of the width, with the
		// division done first. For example, a 1000 by 1920 display gives 830 by 960.
		pcparams.height =  outMetrics.heightPixels / 2;
		pcparams.width = outMetrics.widthPixels / 6 * 5; 
		pluginContainer.setLayoutParams(pcparams);
		pluginContainer.addView(view);
		
		controlCenterView.setVisibility(View.GONE);
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		updateLayoutParams(layoutParams);
		setWindowFocusable(false);
	}
	
	
	// Token过期后需要重新登录,接收广播后需要跳转到登录界面
	private BroadcastReceiver tokenExpireReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a token-expiry broadcast, swaps in the login screen at the center.
			if(TextUtils.equals(intent.getAction(), "com.ixtatec.josdk.expire_token_action")){
				if(null != loginView)
					setcenterPluginView(loginView);
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered only while the window is attached, so message 0's remove and re-add also
		// unregisters and registers the receiver.
		getContext().registerReceiver(tokenExpireReceiver, new IntentFilter("com.ixtatec.josdk.expire_token_action"));
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(null != tokenExpireReceiver){
			getContext().unregisterReceiver(tokenExpireReceiver);
		}
	}
}
