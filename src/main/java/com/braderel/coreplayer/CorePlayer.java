/*
 * Wraps a native playback engine reached through JNILoader behind PlaybackController, forwarding
 * calls to the loader and returning false, 0, null or Stopped when no loader exists. The
 * constructor runs initNative, which sets up mirroring monitoring, creates the loader, initialises
 * GStreamer and starts a three-second device-info refresh; release undoes this under the same
 * semaphore. Native events are posted to the main-looper handler, update cached channels, config
 * and surfaces, then reach every listener. SurfaceCallback binds SurfaceViews to native view ids,
 * and a purchase flow stores 24-hour channel expiries in SharedPreferences and marks channels paid
 * in the engine.
 */
package com.braderel.coreplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Semaphore;

import org.freedesktop.gstreamer.GStreamer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CorePlayer implements JNILoader.PlayerEventListener, PlaybackController, NetworkMonitor.ConnectivityListener, PurchaseHandler.PurchaseCallback {


    /**
     * Listeners get every native event after internal handling; being a set, adding the same
     * listener twice still delivers each event once.
     */
    private Set<PlaybackController.PlaybackListener> listeners				= new HashSet<PlaybackController.PlaybackListener>();
    /**
     * Main-looper handler: native events, surface height corrections, the secure-flag change and
     * the device-info refresh all run through it.
     */
    protected Handler												handler;
    private JNILoader											loader;
    private JSONObject												configJson;
    /**
     * Keyed by native view id; an entry exists only between addView and removeView, so containsKey
     * decides whether setView must detach first.
     */
    private Map<Integer, SurfaceCallback>		views 											= new HashMap<Integer, SurfaceCallback>();
    protected Context												context;
	protected NetworkMonitor networkMonitor;
    private HashMap<String, String>					purchaseHistory;

    private boolean													gstreamerReady						= false;
    private PlayerUtils.WifiDetails											wifiDetails								= new PlayerUtils.WifiDetails();
    private AlertDialog dialog;
    /**
     * Replaced wholesale on every ChannelsChanged event; the TreeMap keeps getMediaItems ordered
     * by key.
     */
    private Map<Integer, VideoInfo> channels											= new TreeMap<Integer, VideoInfo>();
    /**
     * Single-permit fair semaphore serialising initNative and stopAndRelease so the loader is not
     * created and finalized at the same time.
     */
    private Semaphore												lock ;
    /**
     * True from a started initNative until stopAndRelease; stops either of them from running
     * twice.
     */
    private boolean													running;
    /**
     * Base server address kept for onPurchaseSuccess, which appends the registration path to it.
     */
    private String											    	url;
    /**
     * Overlay callback of the latest attachView call; the purchase dialog reads its text and the
     * cancel and error paths call onDismiss on it.
     */
    OverlayCallback purchaseCallback;

    /**
     * Tier names set by setChannelName for indices 1 to 10 and read back by attachView through the
     * item's getSize() to choose the purchase SKU.
     */
    private String messageText1;
    private String messageText2;
    private String messageText3;
    private String messageText4;
    private String messageText5;
    private String messageText6;
    private String messageText7;
    private String messageText8;
    private String messageText9;
    private String messageText10;
    private Window window;

    /**
     * Pushes device and Wi-Fi details to the engine, then reschedules itself every 3000 ms until
     * stopAndRelease removes it.
     */
    private Runnable																	refreshRunnable				= new Runnable() {

                                                                                            public void run() {

                                                                                                pushDeviceInfos();

                                                                                                handler.postDelayed(this, 3000);
                                                                                            }
                                                                                        };
																						
																						/**
																						 * Also bound to the main looper; here only
																						 * onSkuFound posts to it.
																						 */
																						Handler mainHandler = new Handler(Looper.getMainLooper());

	CorePlayer(Context applicationContext)
	{

		running=false;
		// Created before initNative so the lock exists when initNative first acquires it.
		lock=new Semaphore(1, true);

		if(applicationContext==null)
		{
			throw new IllegalArgumentException("Instanciating a Player on a null Context is not allowed.");
		}
		this.context = applicationContext;

		this.handler = new Handler(context.getMainLooper());

		// Must exist before initNative, which starts it and reads its connection info for the
		// device details.
		networkMonitor = new NetworkMonitor(this.context, this);

		initNative();
	}

	/**
	 * Returns null instead of throwing when the text is not a JSON array; getMarkers turns that
	 * into an empty list.
	 */
	private JSONArray parseArray(String jsonString)
	{
		JSONArray jsonArray = null;
		try
		{
			jsonArray = new JSONArray(jsonString);
		}catch(Exception e)
		{
		}
		return jsonArray;
	}

	/**
	 * Positional mapping of the engine's event codes 0 to 21; any other code throws here, before
	 * anything is posted to the handler.
	 */
	private static PlayerEvent toPlayerEvent(int event)
	{
		switch(event)
		{
			case 0:
				return PlayerEvent.ConfigChanged;
			case 1:
				return PlayerEvent.ChannelsChanged;
			case 2:
				return PlayerEvent.StateChanged;
			case 3:
				return PlayerEvent.PlayerTooOldButCompatible;
			case 4:
				return PlayerEvent.ContentChanged;
			case 5:
				return PlayerEvent.SubtitlesReceived;
			case 6:
				return PlayerEvent.StreamRenderingChanged;
			case 7:
				return PlayerEvent.TimeoutInBackground;
			case 8:
				return PlayerEvent.CurrentChannelChanged;
			case 9:
				return PlayerEvent.SpeedChanged;
			case 10:
				return PlayerEvent.PositionChanged;
			case 11:
				return PlayerEvent.RecordFileCreated;
			case 12:
				return PlayerEvent.PreviewEnded;
			case 13:
				return PlayerEvent.GetAvailableMemory;
			case 14:
				return PlayerEvent.DisplayAsked;
			case 15:
				return PlayerEvent.Progress;
			case 16:
				return PlayerEvent.RenderingCreated;
			case 17:
				return PlayerEvent.Error;
			case 18:
				return PlayerEvent.IoRetransmitIn;
			case 19:
				return PlayerEvent.VolCommandAsked;
			case 20:
				return PlayerEvent.DrawOverlayColorWidthChanged;
			case 21:
				return PlayerEvent.RequestPositionChanged;
			default:
				throw(new IllegalArgumentException("Unknown enum value!"));
		}
	}

	/**
	 * Only flags 1 and 2 have mappings; attachSurface uses the result as width, where 5191 and 1
	 * are both odd and so route to addView, while any other flag gives 0.
	 */
	private static int convertDisplayMode(int flag)
	{

		switch(flag)
		{
			case 1:
				return 5191;
			case 2:
				return 1;
			default:
				return 0;
		}
	}

	private void updateChannels(JSONObject object)
	{
		String channelsJson = "";
		if( loader!=null)
		{
			// The channel list is re-read from the engine rather than taken from the event
			// payload; the argument is true unless the player is in the Listening state.
			channelsJson = loader.nativeGetChannels(getPlaybackState() != PlaybackState.Listening);
		}
		channels = VideoInfo.parseList(channelsJson);
						
		Collection<? extends MediaSource> c = channels.values();
						
		// A channel whose stored purchase has not yet expired but which the engine does not report
		// as playable is marked paid, so earlier purchases are reapplied on every list refresh.
		for (MediaSource av : c) {

							if(isPlayable(av)==true && av.isPlayable()==false)
									setPaidChannel(av, true);
		}
		
		// Adds the parsed map to the event object so listeners receive it; when the payload failed
		// to parse, object is null, put throws, that is swallowed and listeners get null.
		try {
		object.put("channels", channels);
		} catch (Exception e) {}
		
	}

	private void applyConfig(JSONObject object)
	{
		// Cached for getConfigJson and for event_id in onPurchaseSuccess; every new config
		// re-applies the mirroring rule.
		configJson = object;
		checkRights(configJson);
	}

	private void invalidateViews(JSONObject object)
	{
		// The payload is ignored; every bound surface is redrawn when the current channel changes.
		for(SurfaceCallback scb : views.values())
		{

			scb.surfaceView.invalidate();
		}
	}

	private void refreshViewsWhileRendering(JSONObject object)
	{
		// Only when the new state is Rendering: surfaces are invalidated 11 times, 500 ms apart,
		// first at 500 ms and last at 5500 ms, because count++<10 reposts while count runs 0
		// through 9.
		if(getPlaybackState()==PlaybackState.Rendering)
		{
			Runnable r = new Runnable()
			{

				int count = 0;

				public void run() {

					for (Iterator<SurfaceCallback> iterator = views.values().iterator(); iterator.hasNext();)
					{
						SurfaceCallback scb = iterator.next();

						scb.surfaceView.invalidate();
					}

					if(count++<10)
						handler.postDelayed(this, 500);
				}

			};

			handler.postDelayed(r, 500);
		}
	}

	private JSONObject updateSubtitles(JSONObject object)
	{
		// Subtitles are fetched from the engine rather than the payload; the result is null when
		// there is no loader or the text does not parse.
		String subtitlesJson = null;
		JSONObject subtitles = null;
		if(loader!=null)
		{
			subtitlesJson = loader.nativeGetLastSubtitlesJSON();
		}

		try {
			subtitles = new JSONObject(subtitlesJson);
		} catch (Exception e) {}
		return subtitles;
	}

	/**
	 * Returns null on any parse failure, including null input, so event objects handed to
	 * listeners may be null.
	 */
	private JSONObject parseObject(String jsonString)
	{
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonString);
		} catch (Exception e) {
		}
		return jsonObj;
	}

	/**
	 * Binds one SurfaceView to a native view id; the surface goes to the engine only while the
	 * Android surface is valid and the view is enabled, and attached records whether the engine
	 * currently holds it.
	 */
	private class SurfaceCallback implements SurfaceHolder.Callback
	{
		SurfaceView	surfaceView	= null;
		/**
		 * When created through attachSurface, viewY holds its flags value, which is 1 for the main
		 * surface id 0.
		 */
		private int	viewId		= 0, viewX = 0, viewY = 0, viewWidth = 0;
		boolean		surfaceValid;
		private boolean wantsVisible = false;
		private boolean attached = false;
		/**
		 * Set once surfaceDestroyed runs; afterwards every holder callback is ignored, so this
		 * callback never reattaches.
		 */
		private boolean destroyed = false;

		public SurfaceCallback(SurfaceView _view, int _viewId, int _viewX, int _viewY, int _viewWidth)
		{
			this.surfaceView = _view;
			this.viewId = _viewId;
			this.viewX = _viewX;
			this.viewY = _viewY;
			this.viewWidth = _viewWidth;
			// Validity is read now because the surface may already exist, in which case
			// surfaceCreated is not called for this newly added callback.
			this.surfaceValid = _view.getHolder().getSurface().isValid();

			surfaceView.getHolder().addCallback(this);
			// wantsVisible is still false here, so nothing attaches yet; addView's enable() does
			// that.
			updateSurface(surfaceView.getHeight());
		}

		private void enable()
		{
			wantsVisible = true;
			updateSurface(surfaceView.getHeight());
		}

		private void disable()
		{
			wantsVisible = false;
			updateSurface(surfaceView.getHeight());
		}

		private void updateSurface(int height)
		{
			// Edge-triggered: nativeSetView only on the false-to-true change of valid-and-wanted,
			// nativeRemoveView only on true-to-false, so repeated calls never resend the surface;
			// attached still flips when loader is null.
			boolean wantsSurface = surfaceValid && wantsVisible;

			if(!attached && wantsSurface)
			{
				if(loader!=null)
					loader.nativeSetView(viewId, viewX, viewY, viewWidth, surfaceView.getHolder().getSurface());
				attached = true;
			}
			if(attached && !wantsSurface)
			{
				if(loader!=null)
					loader.nativeRemoveView(viewId);
				attached = false;
			}

			// Every update while attached re-snaps the layout height.
			if(attached)
			{

				correctHeight(height);

			}
		}

		// Rounds the surface height to a multiple of 4dp
		protected void correctHeight(int height)
		{
			// Posted to the main handler because it changes the view's layout params.
			handler.post(new Runnable() {
				public void run() {
					DisplayMetrics metrics = new DisplayMetrics();
					((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);


					// Example: height 1003 px at density 2.625 gives 382 dp, truncated to 380 dp
					// by the integer division, then 997.5 rounds to 998 px.
					int dp = Math.round(height / metrics.density);
					dp =  (dp/4)*4;
					int correctedHeight = Math.round(metrics.density*dp);


					ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
					params.height = correctedHeight;
					surfaceView.setLayoutParams(params);
					surfaceView.invalidate();
				}
			});

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			if(destroyed)
				return;


			// For the main surface (viewY 1) with speed reported as 0, a size change seeks to 0
			// before re-attaching.
			if(viewY==1 && getSpeed() == 0) {
				seek(0);

			}
			// Uses the height passed by the callback rather than the view's current layout height.
			updateSurface(height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			if(destroyed)
				return;

			surfaceValid = true;
			updateSurface(surfaceView.getHeight());
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			if(destroyed)
				return;

			// Detaches from the engine through removeView, whose disable() calls nativeRemoveView
			// while the surface is still alive, and drops the map entry.
			removeView(viewId);
			destroyed = true;
		}
	}

	/**
	 * The mirroring listener is installed on every call, before the lock; the rest runs once under
	 * the lock and is skipped when already running. Returns false only if GStreamer init fails;
	 * other exceptions are swallowed and still return true.
	 */
	private boolean initNative()
	{
		boolean initOk = true;
		try
		{

			android.util.Log.e("\u26aaLitePlayer", "*****************  ViewingRights.screenMirroringState");
			
			// DisplayMonitor.state is assigned through the class, so a later player replaces this
			// listener for all instances.
			DisplayMonitor.state = new DisplayMonitor.InitialState(context, new DisplayMonitor.MonitorListener(){

				@Override
				public void onStart() {
					// surface must be secured
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
						// FLAG_SECURE is set through the handler so the window changes on the UI
						// thread; while window is null, before attachWindow, nothing happens, and
						// below API 17 it is only logged.
						Runnable r = new Runnable() {
							
							@Override
							public void run() {
								
								if(window!=null)window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,WindowManager.LayoutParams.FLAG_SECURE);
							}
						};
						
						handler.post(r);
					} else {
						android.util.Log.e("\u26aaLitePlayer", "Surface secured FAILED");
					}
				}

				@Override
				public void onReady() {
					// surface must be unsecured
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {

						// Unlike onStart, the flag is cleared directly on the calling thread.
						if(window!=null)window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

					} else {
						android.util.Log.e("\u26aaLitePlayer", "Surface unsecured FAILED");
					}
				}

				@Override
				public void onStop() {
					// Cancels the mirroring dialog and restores the opacity that onExternalDisplay
					// removed from every surface.
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							
							if( dialog != null)
							{
								dialog.cancel();
								dialog = null;
							}
							for (Iterator<SurfaceCallback> iterator = views.values().iterator(); iterator.hasNext();) {
								SurfaceCallback surfaceCallback = iterator.next();
								if (surfaceCallback.surfaceView != null)
								{
									surfaceCallback.surfaceView.setAlpha(1);	
								}
							}
							
						}
					};
					
					handler.post(r);

				}

				@Override
				public void onExternalDisplay() {
					
					// Hides every surface with alpha 0 and builds a non-cancelable dialog on the
					// last surface's context; the dialog == null check keeps it to one dialog
					// until onStop clears it.
					Runnable r = new Runnable() {
						
						@Override
						public void run() {
							Context c = null;
							for (Iterator<SurfaceCallback> iterator = views.values().iterator(); iterator.hasNext();) {
								SurfaceCallback surfaceCallback = iterator.next();
								if (surfaceCallback.surfaceView != null)
								{
									surfaceCallback.surfaceView.setAlpha(0);	
									c = surfaceCallback.surfaceView.getContext();
								}
							}
							

							if(c!=null  && dialog == null)
							{
								dialog = new AlertDialog.Builder(c)
								.setTitle("Private Content")
								.setMessage("Disable the screen mirroring to resume the video")
								.setIcon(android.R.drawable.ic_dialog_alert).create();
								// ignore back button
								dialog.setCancelable(false);
								dialog.setCanceledOnTouchOutside(false);


								dialog.show();
								android.util.Log.e("\u26aaLitePlayer", "Video view secured");
							}
						}
					};
					handler.post(r);
					
		    	}});
			
			// The permit is held until finally, including the early return when already running.
			lock.acquire(1);

			if(running) return initOk;

			running = true;

			networkMonitor.start();
			// Created with this as event listener, so native events come back through
			// onGenericPlayerEvent.
			loader = new JNILoader(this);

			// GStreamer is initialised at most once per instance; a failure is logged, marks the
			// result false, and the native init still continues.
			if(!gstreamerReady) {

				try {
					GStreamer.init(context);
					gstreamerReady = true;
				} catch (final Exception e) {
					android.util.Log.e("\u26aaLitePlayer", "GStreamer Init Exception");
					initOk = false;
				}
			}

			loader.nativeInit();
			loader.nativeSetLogoFilePath(context.getFilesDir().getAbsolutePath()+"/");
			// Starts as disconnected until NetworkMonitor reports a change through
			// onConnectivityChanged.
			setConnectedToNetwork(false);
			// First push happens at once; refreshRunnable then repeats it, first posted
			// immediately and afterwards every 3 s.
			pushDeviceInfos();
			handler.post(refreshRunnable);
		
		}
		catch(Exception e) {}
		finally
		{
			lock.release(1);
		}
		
		return initOk;
	}

	private static PlaybackState playerStateOf(int newState)
	{
		return PlaybackState.fromValue(newState);
	}
	private static int playerStateCode(PlaybackState state)
	{
		return PlaybackState.toValue(state);
	}
	private boolean stopAndRelease()
	{
		// running is checked before acquiring, and the lock is released only if it was taken.
		// Dropping the loader makes every forwarding method fall back to its default; the method
		// always returns true.
		boolean lockDone = false;
		try {
			if(running)
			{
				lockDone = true;
				lock.acquire(1);
				networkMonitor.stop();

				loader.nativeFinalize();
				loader=null;
				channels.clear();
				configJson = null;
				running=false;
				handler.removeCallbacks(refreshRunnable);
			}

		}
		catch(Exception e) {}
		finally
		{
			if(lockDone)
				lock.release(1);
		}
		return true;
	}
	/**
	 * disable() detaches from the engine before the entry is removed, so the engine never keeps a
	 * surface for an id no longer tracked.
	 */
	private boolean removeView(int id)
	{
		if(views.containsKey(id))
		{
			views.get(id).disable();
			views.remove(id);
			return true;
		}
		return false;
	}

	private void pushDeviceInfos()
	{
		// Requires loader to be set; refreshRunnable, its repeating caller, is removed in the same
		// step that clears the loader.
		wifiDetails = PlayerUtils.getWifiDetails(networkMonitor.getConnectionInfo());

		loader.nativeSetDeviceInfos(
			  PlayerUtils.getDeviceModel(), PlayerUtils.getDeviceId(context), PlayerUtils.getOsName(), PlayerUtils.getOsVersion(), PlayerUtils.getSourceName(context),
				PlayerUtils.getLocale(), wifiDetails.ipAddress, wifiDetails.bssid, wifiDetails.ssid, wifiDetails.rssi, wifiDetails.channel, wifiDetails.linkSpeed);
	}

	/**
	 * Refuses null views and ids already bound; the new callback is enabled right away, so it
	 * attaches as soon as its surface is valid.
	 */
	private boolean addView(SurfaceView view, int id, int x, int y, int width)
	{
		if( view == null)
			return false;
		if(!views.containsKey(id))
		{
			// Associate the view with the specified id

			SurfaceCallback scb = new SurfaceCallback(view, id, x, y, width);
			views.put(id, scb);
			scb.enable();
			return true;
		}
		return false;
	}

	@Override
	public void setConnectedToNetwork(boolean connected)
	{
		if(loader!=null)
			loader.nativeSetConnectedToNetwork(connected);
	}

	@Override
	public boolean setPlaybackState(PlaybackState state)
	{
		// Converts through PlaybackState.toValue; false without a loader.
		return loader!=null?loader.nativeSetState(playerStateCode(state)):false;
	}

	@Override
	public PlaybackState getPlaybackState()
	{
		if(loader!=null)
			return playerStateOf(loader.nativeGetState());
		else
			return PlaybackState.Stopped;
	}


	@Override
	public void onConnectivityChanged(boolean connected)
	{
		setConnectedToNetwork(connected);
	}

	@Override
	public boolean canRecord()
	{
		return loader != null ? loader.nativeCanRecord() : false;
	}

	@Override
	public void release()
	{
		stopAndRelease();
	}

	@Override
	protected void finalize()
	{
		// Also releases if the player is garbage-collected without release having been called.
		this.release();
	}

	// Generics

	@Override
	public void onGenericPlayerEvent(final int eventId, final String jsonString)
	{
		// Converted on the native callback thread, so an unknown code throws there and nothing is
		// posted.
		final PlayerEvent event = toPlayerEvent(eventId);

		// Everything else runs on the main looper, where surfaces and dialogs are touched.
		handler.post(new Runnable()
		{
			@Override
			public void run() {

				final JSONObject object = parseObject(jsonString);

				// Other events get no internal handling and go straight to listeners.
				switch(event)
				{
					case ChannelsChanged:
						updateChannels(object);
						break;

					case ConfigChanged:
						applyConfig(object);
						break;

					case StateChanged:
						refreshViewsWhileRendering(object);
						break;

					case SubtitlesReceived:
						updateSubtitles(object);

						break;

					case CurrentChannelChanged:
						invalidateViews(object);

						break;
				}
			
			
			// Listeners run after internal handling, so for ChannelsChanged they already see the
			// "channels" entry and getMediaItems returns the new list.
			for (Iterator<PlaybackController.PlaybackListener> iterator = listeners.iterator(); iterator.hasNext();)
			{
				PlaybackController.PlaybackListener li = iterator.next();


				li.onPlayerEvent(CorePlayer.this, event, object);
			}

			}
		
		});
	}

	// Surface

	public SurfaceView getSurfaceView(int id)
	{
		SurfaceCallback scb = views.get(id);
		return scb != null ? scb.surfaceView : null;
	}

	@Override
	public boolean setView(SurfaceView view, int id, int x, int y, int width)
	{
		// With a non-zero width and the id unbound or bound to this same view, nothing is removed;
		// otherwise the id is detached. A non-zero width then attaches: odd width binds the
		// SurfaceView through addView, even width sends geometry without a surface. Example:
		// clearView(5) passes width 0 and only detaches; calling setView again with the same view
		// and odd width returns false because addView finds the id still bound.
		SurfaceView newView = getSurfaceView(id);
		boolean valid = false;
		if(width != 0 && (newView == null || newView == view))
		{
		}
		else
		{
			if(views.containsKey(id))
				valid = removeView(id);
			else
			{
				if(loader!=null)
					loader.nativeSetView(id, 0, 0, 0, null);
				valid = true;
			}
		}
		if(width != 0)
		{
			if((width & 1) != 0)
				valid = addView(view, id, x, y, width);
			else
			{
				if(loader!=null)
					loader.nativeSetView(id, x, y, width, null);
				valid = true;
			}
		}

		return valid;
	}

	@Override
	public long getCurrentPosition()
	{
		return loader!=null?loader.nativeGetCurrentPosition():0;
	}


	@Override
	public int getLiveDesync()
	{
		return loader!=null?loader.nativeGetLiveDesync():0;
	}


	@Override
	public int getTotalDuration()
	{
		return loader!=null?loader.nativeGetTotalDuration():0;
	}

	
	@Override
	public int getVideoHeight()
	{
		return loader!=null?loader.nativeGetHeight():0;
	}


	@Override
	public int getVideoWidth()
	{
		return loader!=null?loader.nativeGetWidth():0;
	}

	@Override
	public MediaSource getCurrentMediaItem()
	{
		// -1 is passed as the argument; 0 from the engine, or no loader, means no current item.
		int channelId = loader!=null?loader.nativeGetCurrentChannel(-1):0;
		return channelId != 0 ? channels.get(channelId) : null;
	}

	@Override

	public void addListener(PlaybackController.PlaybackListener listener)
	{
		listeners.add(listener);
	}

	@Override

	public void removeListener(PlaybackController.PlaybackListener listener)
	{
		listeners.remove(listener);
	}


	@Override
	public long getLivePosition()
	{
		return loader!=null?loader.nativeGetLivePosition():0;
	}

	@Override
	public boolean backToLive()
	{
		return loader!=null?loader.nativeBackToLive():false;
	}

	@Override

	public List<? extends MediaSource> getMediaItems()
	{
		// Returns a copy, so callers cannot change the cached map.
		return new ArrayList<MediaSource>(channels.values());
	}

	@Override

	public boolean selectMediaItem(MediaSource item)
	{
		// Selects by the item's index; a null item or missing loader gives false.
		return loader!=null && item!=null?loader.nativeSetCurrentChannel(0,item.getIndex()):false;
	}

	@Override
	public long getBufferMinTimestamp()
	{
		return loader!=null?loader.nativeGetBufferMinAbsoluteTimestamp():0;
	}

	@Override
	public void setChannelName(int index, String name) {

		// Only indices 1 to 10 are kept; any other index is ignored.
		switch(index)
		{
		case 1: this.messageText1 = name; break;
		case 2: this.messageText2 = name; break;
		case 3: this.messageText3 = name; break;
		case 4: this.messageText4 = name; break;
		case 5: this.messageText5 = name; break;
		case 6: this.messageText6 = name; break;
		case 7: this.messageText7 = name; break;
		case 8: this.messageText8 = name; break;
		case 9: this.messageText9 = name; break;
		case 10: this.messageText10 = name; break;
		}
	}


	@Override
	public boolean isLive()
	{
		return loader!=null?loader.nativeIsLive():false;
	}


	@Override

	public double getZoom()
	{
		return loader!=null?loader.nativeGetZoom(0):0.0;
	}

	@Override
	public boolean setZoom(double zoom, double x, double y)
	{
		return loader!=null?loader.nativeSetZoom(0,zoom,x,y):false;
	}

	@Override
	public boolean moveZoom(double x, double y)
	{
		return loader!=null?loader.nativeMoveZoom(0,x,y):false;
	}

	@Override

	public boolean seek(long time)
	{
		return loader!=null?loader.nativeSeek(time):false;
	}

	public boolean attachSurface(SurfaceView surface, int id)
	{
		// id 0 uses flags 1 and x -111, other ids use flags 2 and x equal to the id, and flags
		// also becomes y. Example: attachSurface(view, 0) calls setView(view, 0, -111, 1, 5191),
		// while a null surface gives width 0, which only detaches.
		int flags = (id==0)?1:2;
		boolean valid = surface != null;
		return setView(surface, id, flags == 1 ? -111 : id, flags, valid ? convertDisplayMode(flags) : 0);
	}

	@Override

	public void setEventsProject(int projectId)
	{
		if(loader!=null)
			loader.nativeSetVogoEventsProject(projectId);
	}

	@Override

	public void setRemoteEventId(int eventId)
	{
		if(loader!=null)
			loader.nativeSetRemoteEventId(eventId);
	}

	@Override

	public void clearView(int id)
	{
		setView(null, id, 0, 0, 0);
	}

	@Override

	public void setUrl(String url)
	{
		this.url = url;
		if(loader!=null)
			loader.nativeSetUrl(url);
	}

	@Override

	public boolean attachMainSurface(SurfaceView surface)
	{
		return attachSurface(surface, 0);
	}

	@Override

	public boolean resetZoom()
	{
		return loader!=null?loader.nativeResetZoom(0):false;
	}

	// Additional

	@Override
	public JSONObject getConfigJson()
	{
		return configJson;
	}

	@Override
	public JSONObject getConfigJsonDiff()
	{
		if(loader==null)return null;
		return  parseObject(loader.nativeGetConfigJSONDiff());
	}

	@Override
	public String getDebugString(int width, int height, int offsetX, int offsetY)
	{
		return loader!=null?loader.nativeGetDebugString(width, height, offsetX, offsetY):"";
	}

	@Override
	public void setPreventChannelUpdate(boolean _on)
	{
		if(loader!=null)
			loader.nativeSetPreventNeededChannelsUpdate(_on);
	}

	@Override
	public boolean isPlayerTooOld()
	{
		return loader!=null?loader.nativeIsPlayerTooOld():false;
	}

	@Override
	public boolean seekWithOffset(long time, boolean backwardOrForward, boolean absoluteOrOffset, TimeBase timeBase) {
		// Sends timeBase.ordinal(), so reordering the TimeBase constants changes the value the
		// engine receives.
		return loader!=null?loader.nativeSeekEx(time, backwardOrForward, absoluteOrOffset,timeBase.ordinal()):false;
	}

	@Override
	public boolean canReplay() {
		return loader!=null?loader.nativeCanReplay():false;
	}

	@Override
	public List<PlayerMarker> getMarkers() {
		List<PlayerMarker> res = new ArrayList<PlayerMarker>();
		// No loader or unparsable text yields an empty list; an entry that is not an object
		// becomes a marker built from null.
		JSONArray array = parseArray(loader!=null?loader.nativeGetMarkersList():"");
		
		if(array==null)return res;
		for (int i = 0; i < array.length(); i++) {
			res.add(new PlayerMarker(array.optJSONObject(i)));
		}
		
		return res;
	}

	@Override
	public boolean isLongReceptionTimeout() {
		return loader!=null?loader.nativeIsLongReceptionTimeout():false;
	}

	@Override
	public boolean setSpeed(int speed) {
		return loader!=null?loader.nativeSetSpeed(speed):false;
	}

	@Override
	public boolean startRecording() {
		return loader!=null?loader.nativeStartRecording():false;
	}

	@Override
	public boolean goToNextMarker(boolean next) {
		if(loader==null)
		{
			return false;
		}
		else
		{
			return loader.nativeGoToNextMarker(next);
		}
	}

	@Override
	public int getSpeed() {
		return loader!=null?loader.nativeGetSpeed():0;
	}

	@Override
	public boolean addMarker() {

		// True whenever a loader exists, since nativeAddMarkerSimple returns nothing to check.
		boolean res = false;
		if(loader!=null)
		{
			loader.nativeAddMarkerSimple();
			res=true;
		}
		return res;
	}

	@Override
	public boolean isRecording() {
		return loader!=null?loader.nativeIsRecording():false;
	}

	@Override
	public boolean canAddMarkers() {
		return loader!=null?loader.nativeCanAddMarkers():false;
	}

	@Override
	public boolean setViewSize(int width, int height) {
		return loader!=null?loader.nativeSetViewSize(0,width,height):false;
	}

	@Override
	public void attachWindow(Window window) 
	{
		// The mirroring listener sets and clears FLAG_SECURE on this window; before this call
		// those changes do nothing.
		this.window = window;		
	}

	@Override
	public boolean stopRecording(String filename) 
	{
		return loader!=null?loader.nativeStopRecording(filename):false;
	}

	@Override
	public void setListeningIp(String ip) 
	{
		if(loader!=null)
			loader.nativeSetListeningIp(ip);
	}

	@Override
	public  void setConfiguration(String config)
	{
		if(loader!=null)
			loader.nativeSetConfiguration(config);
	}

	@Override
	public  void addTemporaryDebugMessage(String text, int timeout)
	{
		if(loader!=null) loader.nativeAddTemporaryDebugMsg(text, timeout);	
	}

	@Override
	public void setUsername(String username, String password) 
	{
		if(loader!=null) loader.nativeSetUsername(username, password);		
	}

	@Override
	public void attachView(Activity activity, MediaSource item, OverlayCallback callback) {

		// The SKU is the tier name stored for item.getSize() (1 to 10); the PurchaseHandler
		// reports back through onSkuFound, onItemAlreadyOwned, onPurchaseCancelled and
		// onPurchaseError below.
		String sku = "";		
		switch(item.getSize()) {
		case 1: sku = messageText1; break;
		case 2: sku = messageText2; break;
		case 3: sku = messageText3; break;
		case 4: sku = messageText4; break;
		case 5: sku = messageText5; break;
		case 6: sku = messageText6; break;
		case 7: sku = messageText7; break;
		case 8: sku = messageText8; break;
		case 9: sku = messageText9; break;
		case 10: sku = messageText10; break;
		}
		
		if(sku!="")
		{
		// Kept so the purchase dialog can read its text and the cancel and error paths can dismiss
		// the overlay.
		purchaseCallback = callback;
		new PurchaseHandler(activity, sku, this, item);
		}
	}
	
	

	void checkRights(JSONObject jsonObject) {
		
		// A missing or non-boolean "WithMirroring" key is caught and printed, leaving the monitor
		// state unchanged; true calls onOpened, false onClosed.
		if( jsonObject == null)
			return;
		
		try {
			
			android.util.Log.e("\u26aaLitePlayer", "*****************  INITIALISED checkRecordAndScreenMirroringRights");
			
			boolean value = jsonObject.getBoolean("WithMirroring");
			
			if(value)
			{
				DisplayMonitor.state.onOpened();
			}
			else
			{
				DisplayMonitor.state.onClosed();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public  HashMap<String, String> loadHistory(String KEY, Context appContext) 
	{
		// Never returns null: a missing key or unparsable JSON gives an empty map. The value under
		// KEY is a JSON object of string pairs in one private preferences file.
		HashMap<String, String> emptyMap= new HashMap<String, String>();
		String storedJsonString = null;
		SharedPreferences sharedPref = appContext.getSharedPreferences("VogoTSharedPref", Context.MODE_PRIVATE);

		storedJsonString = sharedPref.getString(KEY, null);
		if (storedJsonString == null) return emptyMap;

		ObjectMapper mapper = new ObjectMapper();

		TypeReference<HashMap<String,String>> typeRef 
		= new TypeReference<HashMap<String,String>>() {};

		try {
			return (mapper.readValue(storedJsonString, typeRef));
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			return emptyMap;
		}
	}




	public   boolean saveHistory(Context _context, String sharedPrefName, HashMap<String, String> _PurchaseHistory)
	{

		// Same preferences file that loadHistory reads (mode 0 is MODE_PRIVATE); commit writes
		// synchronously, so the returned flag reflects the write, and the whole map is serialised
		// each time.
		SharedPreferences pref = _context.getSharedPreferences("VogoTSharedPref", 0);

		if (pref != null) 
		{

			JSONObject jsonObject = new JSONObject(_PurchaseHistory);
			String jsonString = jsonObject.toString();
			boolean boll = pref.edit().putString(sharedPrefName, jsonString).commit();

			if (!boll) Log.e("\u26aaLitePlayer", "Shared preferences saving problem");
			return boll;

		}
		Log.e("\u26aaLitePlayer", "Shared preferences is null, not saved");
		return false;
	}







	@Override
	public boolean isPlayable(MediaSource avshow) {


		// History is reloaded from preferences on every call and cached in purchaseHistory. Keys
		// are the item index in decimal, values expiry epoch milliseconds; a purchase recorded at
		// t ms stores t + 86,400,000, so this is true until then and false afterwards or with no
		// entry.
		purchaseHistory = loadHistory("inapp_history", context);
		if (purchaseHistory == null) return false;			

		String sku = String.valueOf(avshow.getIndex());
		if (purchaseHistory.containsKey(sku) == false) return false;

		String historyi =  purchaseHistory.get(sku);
		Long historyLong = Long.parseLong(historyi);
		Date historyDate = new Date(historyLong);
		Date nowDate  = new Date(); 
		
		boolean channelIsAlreadyPurchased = nowDate.before(historyDate);
		String text ="channelIsAlreadyPurchased = "+channelIsAlreadyPurchased+"-> (Now: "+new Date()+"is before " + historyDate +")";
		return  channelIsAlreadyPurchased;
	}

	public void setPaidChannel(MediaSource item, boolean paid)
	{
		// Requires a loader; tells the engine whether the channel with this index is paid.
		loader.nativeSetPaidChannel(item.getIndex(), paid);
	}




	@Override
	public void onSkuFound(PurchaseHandler purchaseHandler, Activity activity, String sku, String price, MediaSource videoInfo) 
	{
		
		// Posted to the main looper so the purchase dialog is built and shown on the UI thread.
		mainHandler.post(new PurchaseDialogRunnable(CorePlayer.this, activity, videoInfo, purchaseHandler));
		
		
	}

	@Override
	public void onItemAlreadyOwned(PurchaseHandler purchaseHandler, Activity activity, MediaSource videoInfo) {

		// The store reports the item as owned, so a fresh 24-hour expiry is recorded and the
		// engine is told the channel is paid.
		recordPurchase(videoInfo);

		setPaidChannel(videoInfo, true);
	}

	@Override
	public void onPurchaseCancelled(PurchaseHandler purchaseHandler, Activity activity, MediaSource videoInfo) 
	{
		if(purchaseCallback!=null) purchaseCallback.onDismiss();
	}

	@Override
	public void onPurchaseSuccess(String eventId, MediaSource videoInfo, String currency, double price) {

		// Requires configJson, since this line runs outside the try; event_id defaults to 0 when
		// absent.
		Integer eventID= configJson.optInt("event_id", 0);				
		Integer VogoChannelID = videoInfo.getIndex();
		int tier = videoInfo.getSize();
		String deviceType = PlayerUtils.getOsName();
		String uuid = PlayerUtils.getDeviceId(context);
		String locale = PlayerUtils.getLocale();

		JSONObject mainObject = new JSONObject();

		// Payload holds the store's purchase id, config event id, channel index, tier from
		// getSize, OS name, device id, locale, price and currency; it is posted asynchronously to
		// url plus the registration path, and errors while building are swallowed.
		try {
			mainObject.put("purchaseId",eventId);			
			mainObject.put("deviceType", deviceType);
			mainObject.put("eventId", eventID);
			mainObject.put("channelId", VogoChannelID);
			mainObject.put("tier", tier);
			mainObject.put("uuid", uuid);
			mainObject.put("deviceCountry", locale);
			mainObject.put("price", price);
			mainObject.put("currency", currency);

			PlayerUtils.postJsonAsync(url+"/appPurchase/registerInAppPurchase", "api.user@service.example", "API_PASSWORD_PLACEHOLDER", mainObject, context);

		} catch (Exception ex) {}
	}


	@Override
	public void onPurchaseError(PurchaseHandler purchaseHandler, Activity activity, String errorMessage, MediaSource videoInfo) 
	{		
		// Dismisses the overlay, then shows an error dialog whose Ok button only closes it.
		if(purchaseCallback!=null) purchaseCallback.onDismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Error");
		builder.setMessage(errorMessage);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		Dialog alertDialog = builder.create();
		alertDialog.show();

	}

	public void recordPurchase(MediaSource vi) 
	{
		// Loads history first when isPlayable has not already filled it.
		if (purchaseHistory == null) purchaseHistory = loadHistory("inapp_history", context);				


		Date date = new Date(); //current date
		Calendar calendar = Calendar.getInstance();				
		calendar.setTime(date);

		// Calendar.HOUR with 24 moves the time forward a full day; example: a purchase at t =
		// 1,000,000 ms stores "87400000".
		calendar.add(Calendar.HOUR, 24);	//add 24 hours
		Date hou24 = calendar.getTime(); 				

		Long expirationDate = hou24.getTime();

		String expirationDateString = expirationDate.toString();		
		String channelName = Integer.valueOf( vi.getIndex()).toString();

		purchaseHistory.put(channelName, expirationDateString);
		String m14 = "new history: )" + purchaseHistory;
		// The whole history is rewritten each time, with every entry it currently holds.
		saveHistory(context, "inapp_history", purchaseHistory);
	}


}
