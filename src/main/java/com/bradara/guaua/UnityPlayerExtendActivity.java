/*
 * Extends the Unity player activity with native services exposed as public methods, which report
 * back through UnityPlayer.UnitySendMessage to the CameraPlay, BlePanel and Book objects. The
 * services are a FluidSynth synth loaded from a sound font, a WebView overlay with a JavaScript
 * bridge, BLE MIDI scanning and messaging, USB MIDI input and output, file open and share, and
 * image picking. BLE work runs in a fixed order: starBle checks location, permission and
 * Bluetooth, and bleCreact wires listeners and scans. Then connectBle connects, and service
 * discovery sets midiCharacteristic, after which sendData and sendDataSysEx can write. The fields
 * bleConnect, midiCharacteristic and mBLE gate sends and delayed work, while usbconnect mutes BLE
 * MIDI input to Unity while a USB input device is attached.
 */
package com.bradara.guaua;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.SynchronousQueue;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.util.UsbMidiDriver;

import net.volcanomobile.fluidsynthmidi.SynthEngine;

public class UnityPlayerExtendActivity extends UnityPlayerActivity {
	/**
	 * Overlay browser created once by starWeb; every later change to it is posted to the UI
	 * thread.
	 */
	private WebView mWebView;
	private ProgressBar mProgress;
	private JSInterface mJSInterface;
	/**
	 * Last margins applied to mWebView, as passed to updateWebView; compared there so the layout
	 * is rebuilt only when one of them changes.
	 */
	private int mLeftMargin;
	private int mTopMargin;
	private int mRightMargin;
	private int mBottomMargin;

	@Override
	public void onCreate(Bundle bundle)
	{
		// super.onCreate must run first because it sets up the Unity player view that starWeb
		// later covers with addContentView. mHandler is created here on the main thread, so the
		// scan stop and delayed connect posted through it run there.
		super.onCreate(bundle);

		// Setup handler for Unity
		mHandler = new Handler();
		
		 // 开启硬件加速
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
		//Web 初始化
		starWeb();
		//每10MS向UNITY发送命令
		MyTime();
		//USB连接关闭
		usbconnect = false;
	}
	//加载音源
	public void IntiFluid()
	{
		// Shows a wait dialog, then loads the sound font 500 ms later on the calling thread's
		// looper, giving the dialog time to appear before the load. Afterwards it dismisses the
		// dialog, tells Unity SoundOK and opens the USB MIDI driver, so USB devices are picked up
		// only once the synth is loaded.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("加载中，请稍等。。。");
		builder.setPositiveButton("确定", null);
		final AlertDialog alertdialog1 = builder.create();
		alertdialog1.show();

		final Context context=this;
		new Handler().postDelayed(new Runnable(){
			public void run() {
				// 初始化fluidsynth
				SynthEngine.IntiFluid(context,"guaguasound.sf2");
				alertdialog1.dismiss();
				UnityPlayer.UnitySendMessage("CameraPlay", "SoundOK", "1");
				openUsbMidiDriver();
			}
		}, 500);
	}

	//设置乐器
	public void SetProgramSelect(int channel,int bank,int program)
	{
		// Channel, bank and program are passed to the synth engine unchanged.
		SynthEngine.SetProgramSelect(channel,bank,program);
	}
	//发送MIDI信号
	public void SendMidi(int cmd, int v1, int v2)
	{
		// Splits the status byte into message type and channel, e.g. 0x93 becomes 0x90 and channel
		// 3. The data values are cast to byte, so anything above 127 wraps negative, e.g. 200
		// becomes -56.
		SynthEngine.SendMidi(cmd & 0xf0,cmd & 0x0f, (byte)v1,(byte)v2);
	}

	//设置10MS发消息
	void MyTime()
	{
		// A java.util.Timer runs its task on its own background thread, first after 1000 ms and
		// then every 10 ms, so Unity receives a Drum message about 100 times a second for as long
		// as the timer lives.
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				UnityPlayer.UnitySendMessage("CameraPlay", "Drum", "1");
			}
		}, 1000,10);
	}
	/**
	 * Last dialog shown by dialogMessage; each new message dismisses it first so only one is on
	 * screen, and onConnect dismisses it when a BLE link is made.
	 */
	AlertDialog alertdialog =null;
	//显示提示框
	void dialogMessage(String strMessage)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(strMessage);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Dismissing the previous dialog before the reference is replaced keeps it from staying
		// open with no handle left to close it.
		if( null !=alertdialog){
			alertdialog.dismiss();
		}
		alertdialog = builder.create();
		//禁止dialog外触摸
		 alertdialog.setCanceledOnTouchOutside(false);
		//dialog显示到最顶端
		if(showOnTOP)
			alertdialog.getWindow().setGravity(Gravity.TOP);
		// showOnTOP applies to one dialog only: callers set it just before calling, and it is
		// cleared here so the next message uses the default position.
		showOnTOP=false;
		alertdialog.show();
		new Handler().postDelayed(new Runnable(){
			public void run() {
				UnityPlayerExtendActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
		}, 10000);
	}
	//打开URL
	public void openUrl(String url)
	{
		// Any scheme is accepted; the system picks the app that handles ACTION_VIEW for the parsed
		// URI.
		Uri uri = Uri.parse(url);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	public boolean isPad1()
	{
	     // Masks out the screen size bits of screenLayout; the size constants grow with screen
	     // size, so LARGE and XLARGE both count as a tablet.
	     return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	     >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public boolean isPad2()
	{
	    final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    final DisplayMetrics displayMetrics = new DisplayMetrics();
	    defaultDisplay.getMetrics(displayMetrics);
	    // Physical width and height in inches are pixel count over dpi. For example, 1080 px at
	    // 400 dpi is 2.7 in and 1920 px at 400 dpi is 4.8 in, giving a diagonal of sqrt(7.29 +
	    // 23.04) ≈ 5.5 in, below the 8 inch threshold.
	    final double dwidth =  displayMetrics.widthPixels / displayMetrics.xdpi;
	    final double dheight =  displayMetrics.heightPixels / displayMetrics.ydpi;
	    final double screenInches = Math.sqrt(Math.pow(dwidth, 2.0d) + Math.pow(dheight, 2.0d));
	    if (screenInches >= 8.0d) {
	        return true;
	    }
	    return false;
	}
	//传送文件到MIDI.CS打开
	public byte[] OpenFile()
	{
		// Uses the Intent that started this activity. It returns the whole content of its data URI
		// as bytes, or null when the action is not VIEW, the launch came from recents, or the URI
		// cannot be opened.
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			int flags = intent.getFlags();

			// A launch from the recent-apps list replays the original Intent, so this check keeps
			// an already opened file from being returned again.
			if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
			{
			} else {
				Uri uri = intent.getData();  //获得文件路径

				try {
					InputStream inputStream = getContentResolver().openInputStream(uri);
					byte[] buffer = null;
					if (inputStream != null) {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						try {
							byte[] chunk = new byte[4096];
							// Copies in 4096-byte chunks until read returns -1; if a read throws,
							// the bytes gathered so far are still returned.
							for (int count; (count = inputStream.read(chunk)) != -1; )
								bytes.write(chunk, 0, count);
						} catch (IOException e) {
							e.printStackTrace();
						}
						buffer = bytes.toByteArray();
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// buffer stays null when openInputStream returns null.
					return buffer;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}	
		return null;
	}
	//调用安卓外部 发送文件
	public void shareFile(String path)
	{
		try
		{
			Uri uri = null;

			if (Build.VERSION.SDK_INT >= 24)
			{
				uri = FileProvider.getUriForFile(this, "com.bradara.guaua.fileprovider", new File(path));
			} else {
				uri = Uri.fromFile(new File(path));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			// The chooser lets the user pick the receiving app; any exception, including a path
			// outside the FileProvider's configured paths, is caught and only logged.
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("application/pv");

			startActivity(Intent.createChooser(shareIntent, getTitle()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	//初始化网页控件
	public void starWeb()
	{
		// Create a new WebView
		mWebView = new WebView(this);
		// The FrameLayout is laid over the Unity view with addContentView and holds both the
		// WebView and the progress bar; the bar is added later, so it is drawn above the page.
		FrameLayout frameLayout = new FrameLayout(this);
		this.addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(mWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));

		// Configure the WebView
		WebSettings settings = mWebView.getSettings();
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		// With a wide viewport and overview mode the page is laid out at its viewport width and
		// zoomed out to fit; zoom works by gesture with the on-screen buttons hidden.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptEnabled(true);

		if (Build.VERSION.SDK_INT >= 16)
		{
			settings.setAllowUniversalAccessFromFileURLs(false);
			settings.setAllowFileAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT >= 17)
		{
			// Media may start playing without a tap.
			settings.setMediaPlaybackRequiresUserGesture(false);
		}
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		// Use hardware acceleration
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

		// Decide what to do when the WebView loads a URL (e.g. a target of a link)
		if(Build.VERSION.SDK_INT < 24)
		{
			// There are two clients because the WebResourceRequest overload of
			// shouldOverrideUrlLoading is used from API 24; both apply the same rule.
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					if (url.contains("://") && !url.startsWith("http"))
					{
						UnityPlayer.UnitySendMessage("CameraPlay", "OpenURL", url);
						return true;
					}				
					else
					{
						return false; // Let our WebView handle HTTP links
					}
				}
			});		
		}
		else
		{						
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
				{
					String url = request.getUrl().toString();
					if (url.contains("://") && !url.startsWith("http"))
					{
						UnityPlayer.UnitySendMessage("CameraPlay", "OpenURL", url);
						return true;
					}				
					else
					{
						return false; // Let our WebView handle HTTP links
					}
				}
			});
		}
		// Add the loading indicator
		this.mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// A 30-pixel horizontal bar across the top of the frame, ranging 0 to 100 and hidden until
		// a page starts loading.
		frameLayout.addView(this.mProgress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 30));
		this.mProgress.setMax(100);
		this.mProgress.setVisibility(View.GONE);
		
		// Create a WebChromeClient that extends the default one just to handle showing the progress bar
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The bar is visible while progress is below 100 and hidden once the page reaches
				// 100.
				if (progress < 100) {
					mProgress.setVisibility(ProgressBar.VISIBLE);
					mProgress.setProgress(progress);
				} else {
					mProgress.setVisibility(ProgressBar.GONE);
				}
			}
		});

		// Add the JS -> Android bridge so JS can communicate with this native code
		this.mJSInterface = new JSInterface();
		// Page scripts reach mJSInterface as window.UnityInterface; only its methods marked
		// @JavascriptInterface are exposed.
		mWebView.addJavascriptInterface(this.mJSInterface, "UnityInterface");
		// The WebView starts hidden; updateWebView shows it.
		mWebView.setVisibility(View.GONE);
	}

	/**
	 * Can be called from any thread: it only compares and stores fields here and posts each view
	 * change to the UI thread. visibilityChanged holds the wanted state, true for visible, and is
	 * compared with the current visibility so nothing is posted when they already match.
	 */
	public void updateWebView(final String lastRequestedUrl, final boolean urlChanged, final boolean visibilityChanged, int left, int top, int right, int bottom)
	{
		// The URL is loaded only when the caller marks it as changed, so repeated calls with the
		// same URL do not reload the page.
		if (lastRequestedUrl != null && urlChanged) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl(lastRequestedUrl);
				}
			});
		}
		// Margins are stored before posting and the runnable reads the fields, so it applies the
		// latest values even if another call lands first. The fields start at 0, so a first call
		// with all-zero margins keeps the full-screen layout without posting.
		if (left != this.mLeftMargin || top != this.mTopMargin || right != this.mRightMargin || bottom != this.mBottomMargin) {
			this.mLeftMargin = left;
			this.mTopMargin = top;
			this.mRightMargin = right;
			this.mBottomMargin = bottom;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Resize the view
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
					params.setMargins(mLeftMargin, mTopMargin, mRightMargin, mBottomMargin);
					mWebView.setLayoutParams(params);
				}
			});
		}
		if (visibilityChanged != (mWebView.getVisibility() == WebView.VISIBLE)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Show/hide and focus
					if (visibilityChanged) {
						mWebView.setVisibility(WebView.VISIBLE);
						// Focus lets the page receive key input once it is shown.
						mWebView.requestFocus();
					} else {
						mWebView.setVisibility(WebView.GONE);
					}
				}
			});
		}
	}
	//调用了控件的返回按钮
	public void GoBack()
	{
		// Posted to the UI thread because WebView methods must run on the thread that created the
		// view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.goBack();
			}
		});
	}
	//调用了控件的刷新按钮
	public void ReLoad()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.reload();
			}
		});
	}
	//测试GPS
	boolean testGPS(Context context)
	{
		// Only the GPS provider is checked. When it is off, the method returns false at once and
		// opens the location settings 3 seconds later, so the caller must run again afterwards.
		LocationManager alm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isgps=alm .isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!isgps)
		{
			String strMessage = "要与设备通信，传输MIDI与节奏数据，需要连接蓝牙，连接蓝牙需要打开定位服务，3秒后请打定位服务，再刷新蓝牙";
			dialogMessage(strMessage);
			new Handler().postDelayed(new Runnable(){
				public void run() {
					openGPS();
				}
			}, 3000);
		}
		return isgps;
	}
	//打开GPS
	private void openGPS()
    {
        // setAction replaces the ACTION_REQUEST_ENABLE given to the constructor, so this Intent
        // opens the location source settings screen.
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Request code used by both the location and the storage permission requests.
     */
    private final int ACCESS_LOCATION =1;
    //请求定位权限
    private boolean getPermission()
    {
       //6.0版本之后需要动态申请权限
        if(Build.VERSION.SDK_INT >= 23 &&
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) +
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum of both checks is 0
            // only when both are granted; e.g. fine denied and coarse granted gives -1 and
            // triggers the request. The method returns false while the answer is pending, so the
            // caller has to be run again once it arrives.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, ACCESS_LOCATION);
            return false;
        }
        return true;
    }

    //权限申请回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results of both the location and the storage requests arrive under ACCESS_LOCATION.
        switch (requestCode) {

            case ACCESS_LOCATION:
                if (hasAllPermissionGranted(grantResults)) {
                } else {
                }
                break;
        }
    }
    //是否权限获取成功
    private boolean hasAllPermissionGranted(int[] grantResults) {
        // An empty array passes as all granted, since no entry is DENIED.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Set just before dialogMessage to pin the next dialog to the top of the screen; dialogMessage
     * clears it.
     */
    Boolean showOnTOP=false;

	/**
	 * True while a USB MIDI input device is attached; during that time getBleMIDI stops forwarding
	 * BLE channel messages to Unity.
	 */
	Boolean usbconnect=false;

	//启动蓝牙
	public void starBle()
    {
        // Tearing down any earlier session first means each successful call restarts with a new
        // mBLE, an empty device list and a fresh scan.
        disconnectBle();

		// Each check below shows a dialog and stops on failure: location service, location
		// permission, BLE support, adapter, and Bluetooth being on. bleCreact starts scanning only
		// when all of them pass.
		if(!testGPS(this))
			return;

        if(!getPermission())
        {
			showOnTOP=true;
			String strMessage = "要与设备通信，传输MIDI与节奏数据，需要连接蓝牙，请准许APP访问位置信息权限，才能连接蓝牙！";
			dialogMessage(strMessage);

			return ;//权限是否获取成功
        }

		UnityPlayer.UnitySendMessage("BlePanel", "ShowBleblequanxian","0");
		
        if(! getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			String strMessage = "设备不支持BLE-MIDI";
			dialogMessage(strMessage);
			return ;
		}

		// The adapter is fetched once and kept; if the system has none, startup stops at the next
		// check.
		if(mBluetoothAdapter==null)
        	mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if(mBluetoothAdapter ==null)
		{
			String strMessage = "BLE启动失败。";
			dialogMessage(strMessage);
			return ;
		}

		if(!mBluetoothAdapter.isEnabled())
		{
			String strMessage = "要与设备通信，传输MIDI与节奏数据，请打开蓝牙。";
			dialogMessage(strMessage);
			return ;
		}

		bleCreact();
    }
    /**
     * Compared with the lowercase string form of each characteristic UUID in displayGattServices.
     */
    private String UUID_KEY_MIDI = "7772e5db-3868-4112-a1a9-f2669d106bf3";

    void bleCreact()
    {
        // Listeners are attached and the device list is created before scanLeDevice, since
        // onScanResult uses mLeDeviceListAdapter as soon as results arrive.
        mBLE = new BluetoothLeClass(this);

        mBLE.initialize();
        mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
        mBLE.setOnDataAvailableListener(mOnDataAvailable);
        mBLE.setOnConnectListener(mOnConnectListener);
        mBLE.setOnDisconnectListener(mOnDisconnectListener);
        mLeDeviceListAdapter = new LeDeviceListAdapter(this);

        scanLeDevice();
		
		String strMessage = "搜索中，请稍等。。。";
        // This dialog stays until onConnect dismisses it, the user taps OK, or another message
        // replaces it.
        dialogMessage(strMessage);
    }

	/**
	 * Bound to the main looper because it is created in onCreate; it carries the delayed scan stop
	 * and the delayed connect.
	 */
	private Handler mHandler;
	public void scanLeDevice() {

			// The delayed stop only runs while mBLE exists; if disconnectBle runs first, it has
			// already stopped the scan. A new scan drops the stop that an earlier one left pending.
			mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);

			// 10秒后停止扫描
			mHandler.removeCallbacksAndMessages(mScanCallback);
			// postAtTime measures against the uptimeMillis clock, so the stop runs 10000 ms after
			// the scan starts; mScanCallback serves as the token that removeCallbacksAndMessages
			// matches.
			mHandler.postAtTime(new Runnable() {
				@Override
				public void run() {
					if(null != mBLE)
						mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);

				}
			}, mScanCallback, SystemClock.uptimeMillis() + 10000);

	}

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

			// Devices without a name are skipped; for the rest, Unity is sent name$address only
			// when addDevice returns true.
			BluetoothDevice device=result.getDevice();
			final String name = device.getName();
			if (name == null) return;
			boolean isNew = mLeDeviceListAdapter.addDevice(device);
			if (isNew) {
				UnityPlayer.UnitySendMessage("BlePanel", "BleDeviceADD", name+"$"+device.getAddress());
			}

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };


    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * Null whenever BLE is torn down; the delayed runnables check it so they do nothing after
     * disconnectBle.
     */
    private BluetoothLeClass mBLE = null;
	private BluetoothAdapter mBluetoothAdapter;
    /**
     * mBLE must already exist, as set up by starBle, since disconnect is called on it directly.
     * The connect waits 3000 ms after the disconnect and is skipped if disconnectBle has cleared
     * mBLE in the meantime.
     */
    public void connectBle(final String adressOFble)
    {
		mBLE.disconnect();

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mBLE!=null)
				mBLE.connect(adressOFble);
			}
		}, 3000);

    }

	/**
	 * The MIDI characteristic found during service discovery; it is null before that and after any
	 * disconnect, and then both send methods return without writing.
	 */
	private BluetoothGattCharacteristic midiCharacteristic;
    
    /**
     * Makes one setValue and one write attempt, with no retry, unlike sendData.
     */
    public void sendDataSysEx(byte [] byteMsg)
	{
		if(! bleConnect || midiCharacteristic == null)
			return ;
		midiCharacteristic.setValue(byteMsg);
		mBLE.writeCharacteristic(midiCharacteristic);
	}
	
	public void sendData(byte [] byteMsg)
	{
		if(! bleConnect )
			return ;
			
		if(midiCharacteristic ==null )
			return ;		
			
		// 两个重试循环共用同一个计数
		int count =0;
		// Trace when every attempt fails: setValue is tried at count 0 to 4 with a 5 ms sleep
		// each, and at count 5 the else branch raises it to 6 and leaves. The write loop still
		// runs, retrying at 6 to 9 and returning at 10. If setValue succeeds at once, count is 0
		// and the write gets 10 sleeps, so a call can block its thread for about 50 ms.
		while(!midiCharacteristic.setValue(byteMsg))
		{
			if(count < 5 )
			{
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			else
			{
				count++;
				break;
			}
		}	
		while(!mBLE.writeCharacteristic(midiCharacteristic))
		{
			if(count < 10 )
			{
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				count++;
			}
			else
			{
				return ;
			}
		}
	}

    /**
     * The scan is stopped and the send flags cleared before disconnecting, so both send methods
     * return at once from then on. mBLE is nulled last, so pending runnables see it gone.
     */
    public void disconnectBle()
    {
		if(null == mBLE)
			return ;
			
			mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
			bleConnect = false;
			midiCharacteristic=null;
			mBLE.disconnect();
			
			mLeDeviceListAdapter.clear();
			mLeDeviceListAdapter=null;
			mBLE.close();
			mBLE=null;
    }
	
	public void closeBle()
	{
		// Closes the client but keeps the reference; mBLE must not be null here.
		mBLE.close();
	}

    private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener()
    {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Runs after service discovery and looks for the MIDI characteristic among the
			// services mBLE reports.
			displayGattServices(mBLE.getSupportedGattServices());
		}
    };

    private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

			// The value carried by the characteristic in this callback is parsed by getBleMIDI and
			// forwarded to Unity.
			getBleMIDI(characteristic.getValue());
		}
    };

	/**
	 * Set by onConnect and cleared by onDisconnect and disconnectBle.
	 */
	private boolean bleConnect =false;


	private BluetoothLeClass.OnConnectListener mOnConnectListener = new BluetoothLeClass.OnConnectListener() {
		@Override
		public void onConnect(BluetoothGatt gatt) {
			// bleConnect becomes true here, but midiCharacteristic is set only after service discovery finds
			// the MIDI characteristic, so both send methods drop data until then.
			bleConnect = true;
			// Unity gets name$address of the connected device, and the search dialog is closed at
			// the same time.
			UnityPlayer.UnitySendMessage("BlePanel", "IsConnected",
					gatt.getDevice().getName()+"$"+gatt.getDevice().getAddress());
			if(alertdialog!=null)
				alertdialog.dismiss();

		}
	};

	private BluetoothLeClass.OnDisconnectListener mOnDisconnectListener = new BluetoothLeClass.OnDisconnectListener() {
		@Override
		public void onDisconnect(BluetoothGatt gatt) {
			// Because midiCharacteristic is cleared, a reconnect must go through service discovery
			// again before data can be sent.
			bleConnect= false;
			midiCharacteristic=null;

			UnityPlayer.UnitySendMessage("BlePanel", "NotConnected",
					gatt.getDevice().getName()+"$"+gatt.getDevice().getAddress());

		}
	};


    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list returns with midiCharacteristic unchanged.
        if (gattServices == null)
            return;
        String uuid = null;


        for (BluetoothGattService gattService : gattServices)
        {
            List<BluetoothGattCharacteristic> gattCharacteristics =gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics)
            {
                uuid = gattCharacteristic.getUuid().toString();

                // UUID.toString() is lowercase, which matches the lowercase constant. The break
                // leaves only the current service's loop, so a match in a later service replaces
                // midiCharacteristic.
                if(uuid.equals(UUID_KEY_MIDI))
                {
                    midiCharacteristic = gattCharacteristic;
                    // Notifications are enabled on the same characteristic that sendData writes,
                    // so one characteristic carries both directions.
                    mBLE.setCharacteristicNotification(gattCharacteristic, true);
                    break;
                }
            }
        }
    }
	
	/**
	 * Expects a non-empty array, since the last byte is read before anything else. A last byte of
	 * 247 (0xF7, end of System Exclusive) sends the whole packet to Unity as lowercase hex, two
	 * digits per byte.
	 */
	private void getBleMIDI(byte[] byteBLE)
	{
		if ((byteBLE[byteBLE.length - 1] & 0xff) == 247)
		{
			// 如果是SYSEX的话
			String msgSYSEX = "";
			for (int i = 0; i < byteBLE.length; i++)
			{
				msgSYSEX += Byte2HexStr(byteBLE[i] & 0xff);
			}
			
			UnityPlayer.UnitySendMessage("BlePanel", "ReceiveBleSysEx", msgSYSEX);
		}
		else
		{
			// 10000 lies outside the byte range and marks that no status or first data byte is
			// held yet.
			int cmd = 10000;
			int d1 = 10000;
			for (int i = 0; i < byteBLE.length; i++)
			{
				int msg = byteBLE[i] & 0xff;
				// Status bytes 128 to 239 are channel messages; each becomes the running status
				// and drops any half-read pair. Bytes 240 and above change nothing, and data bytes
				// before any status are ignored.
				if (msg >= 128 && msg < 240)
				{
					cmd = msg;
					d1 = 10000;
				}
				else if (msg < 128 && cmd >= 128 && cmd < 240)
				{
					// Data bytes are taken in pairs under the current status, so running status
					// works: 90 3C 64 3E 64 yields 903c64 and then 903e64. Every status waits for
					// two data bytes, so a one-byte message such as C0 05 emits nothing unless
					// another data byte follows.
					if (d1 == 10000)
					{
						d1 = msg;
					}
					else
					{
						String msgMIDI = Byte2HexStr(cmd & 0xff) + Byte2HexStr(d1 & 0xff) + Byte2HexStr(msg & 0xff);
						// While a USB input device is attached, BLE channel messages are still
						// parsed but not passed on.
						if(!usbconnect)
							UnityPlayer.UnitySendMessage("CameraPlay", "ReceiveBleMidi", msgMIDI);
						d1 = 10000;
					}
				}
			}
		}
	}

	/**
	 * Convert a byte value to a two-digit hex string
	 *
	 * @param d
	 *            0x00 - 0xff
	 * @return String
	 */
	String Byte2HexStr(int d)
	{
		// toHexString gives lowercase without padding, so one-digit results get a leading zero,
		// e.g. 9 gives 09 and 0x90 gives 90; values above 0xff would give more than two digits.
		String d_str = Integer.toHexString(d);
		if (d_str.length() == 1)
			d_str = "0" + d_str;
		return d_str;
	}

	public void GotoMarket()
	{
		// Tries the market scheme first and then the web store page; resolveActivity checks that
		// each has a handler, and when neither has one nothing is started.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + getPackageName()));

		if (i.resolveActivity(getPackageManager()) != null)
		{
			startActivity(i);
		}
		else
		{
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
			if (i.resolveActivity(getPackageManager()) != null)
				startActivity(i);
		}
	}

	public class JSInterface {
		/**
		 * put on a SynchronousQueue hands the message over only when another thread takes it, so
		 * pushMessage blocks the JavaScript bridge thread until then.
		 */
		public SynchronousQueue<String> mMessageQueue = new SynchronousQueue<String>();

		JSInterface() {
		}

		@JavascriptInterface
		public void pushMessage(String message) {
			Log.d("WebView", message);
			try {
				this.mMessageQueue.put(message);
			} catch (InterruptedException e) {
				Log.d("WebView", "Queueing error - " + e.getMessage());
			}
		}
	}
	//以下处理USB MIDI

	private UsbMidiDriver usbMidiDriver;
	/**
	 * Set by the driver's attach callbacks below; sendMidiToDevic and sendMidiSystemExclusive do
	 * nothing while the output is null.
	 */
	MidiInputDevice midiInputDevice1;
	MidiOutputDevice midiOutputDevice1;

	public void sendMidiToDevic(int cmd, int v1, int v2)
	{
		if(midiOutputDevice1==null)
			return ;

		// Dispatch is by the high nibble: note on, note off, control change and program change go
		// out on cable 0, program change with v1 only, and other types are dropped.
		if((cmd&0xf0)==0x90)
		{
			midiOutputDevice1.sendMidiNoteOn(0,cmd,v1,v2);
		}
		else if((cmd&0xf0)==0x80)
		{
			midiOutputDevice1.sendMidiNoteOff(0,cmd,v1,v2);
		}
		else if((cmd&0xf0)==0xb0)
		{
			midiOutputDevice1.sendMidiControlChange(0,cmd,v1,v2);
		}
		else if((cmd&0xf0)==0xc0)
		{
			midiOutputDevice1.sendMidiProgramChange(0,cmd,v1);
		}
	}
	
	public void sendMidiSystemExclusive(byte b0,byte b1,byte b2,byte b3,byte b4,byte b5,byte b6,byte b7)
	{
		// Packs the eight arguments in order into one System Exclusive message on cable 0.
		if(midiOutputDevice1==null)
			return ;

		//发送SysEx到USB MIDI设备
		midiOutputDevice1.sendMidiSystemExclusive(0,new byte []{b0,b1,b2,b3,b4,b5,b6,b7});
	}

	public void openUsbMidiDriver()
	{
		// The anonymous driver reports device changes through these callbacks; note on and off
		// from the input reach Unity in the same six-hex-digit form that getBleMIDI uses.
		usbMidiDriver = new UsbMidiDriver(this) {
			@Override
			public void onDeviceAttached(UsbDevice usbDevice) {

			}

			@Override
			public void onDeviceDetached(UsbDevice usbDevice) {

			}

			@Override
			public void onMidiInputDeviceAttached(MidiInputDevice midiInputDevice)
			{
				// Marks USB as active, which mutes BLE channel forwarding in getBleMIDI, and tells
				// Unity Connected yes.
				midiInputDevice1=midiInputDevice;
				UnityPlayer.UnitySendMessage("BlePanel", "Connected","yes");
				usbconnect =true;
			}

			@Override
			public void onMidiOutputDeviceAttached(MidiOutputDevice midiOutputDevice) {
				midiOutputDevice1=midiOutputDevice;
			}

			@Override
			public void onMidiInputDeviceDetached(MidiInputDevice midiInputDevice) {
				// Detaching the input clears the output reference as well and tells Unity
				// Connected not.
				midiOutputDevice1=null;
				UnityPlayer.UnitySendMessage("BlePanel", "Connected","not");
				usbconnect =false;
			}

			@Override
			public void onMidiOutputDeviceDetached(MidiOutputDevice midiOutputDevice) {
				midiOutputDevice1=null;

			}


			@Override
			public void onMidiNoteOn(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
				// The status is fixed at 0x90, so the incoming channel is not passed on; e.g. note
				// 60 at velocity 100 becomes 903c64.
				UnityPlayer.UnitySendMessage("CameraPlay", "ReceiveBleMidi", Byte2HexStr(0x90) + Byte2HexStr(note & 0xff) + Byte2HexStr(velocity & 0xff));
			}

			@Override
			public void onMidiNoteOff(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
				UnityPlayer.UnitySendMessage("CameraPlay", "ReceiveBleMidi", Byte2HexStr(0x80) + Byte2HexStr(note & 0xff) + Byte2HexStr(velocity & 0xff));
			}

			@Override
			public void onMidiSystemExclusive(@NonNull MidiInputDevice midiInputDevice, int cable, @NonNull byte[] bytes) {
			}

			@Override
			public void onMidiSystemCommonMessage(@NonNull MidiInputDevice midiInputDevice, int cable, @NonNull byte[] bytes) {

			}

			@Override
			public void onMidiSingleByte(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1) {

			}

			@Override
			public void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice midiInputDevice, int cable, int timing) {

			}

			@Override
			public void onMidiSongSelect(@NonNull MidiInputDevice midiInputDevice, int cable, int song) {

			}

			@Override
			public void onMidiSongPositionPointer(@NonNull MidiInputDevice midiInputDevice, int cable, int position) {

			}

			@Override
			public void onMidiTuneRequest(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiTimingClock(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiStart(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiContinue(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiStop(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiActiveSensing(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiReset(@NonNull MidiInputDevice midiInputDevice, int cable) {

			}

			@Override
			public void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2, int i3) {

			}

			@Override
			public void onMidiCableEvents(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2, int i3) {

			}

			@Override
			public void onMidiControlChange(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2, int i3) {

			}

			@Override
			public void onMidiProgramChange(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2) {

			}

			@Override
			public void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2, int i3) {

			}

			@Override
			public void onMidiChannelAftertouch(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2) {

			}

			@Override
			public void onMidiPitchWheel(@NonNull MidiInputDevice midiInputDevice, int i, int i1, int i2) {

			}
		};
		// Starts the driver so the callbacks above begin to fire; closeUsbMidiDriver closes it.
		usbMidiDriver.open();
	}
	
	public void closeUsbMidiDriver()
	{
		if(null!=usbMidiDriver)
			usbMidiDriver.close();
	}
	
	/**
	 * Uses the same sum test as getPermission, for storage: it shows a top-pinned explanation and
	 * returns false while the request is pending, so StartPhoto must be called again once access
	 * is granted.
	 */
	private boolean requestPowerREAD()
	{
	   //6.0版本之后需要动态申请权限
        if(Build.VERSION.SDK_INT >= 23 &&
                checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) +
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							showOnTOP=true;
							String strMessage ="此功能需要打开相册，选择相册中的曲谱图片，用于曲谱翻谱功能！";
							dialogMessage(strMessage);
							
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACCESS_LOCATION);
            return false;
        }
        
		return true;
	}
	
	public void StartPhoto()
	{
		if(!requestPowerREAD())
		{		
			return ;//权限是否获取成功
        }
			
		Log.d("unity", "打开相册");
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// 123456 is the request code that onActivityResult matches to route the picked image path
		// to Unity.
		startActivityForResult(intent, 123456);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	// Cancelled picks and other request codes send nothing to Unity.
	if (resultCode == RESULT_OK) {		
		if (requestCode == 123456) {
			Log.d("Unity", "相册返回");
			UnityPlayer.UnitySendMessage("Book", "GetImgPath", GetPath(data));
	}
	}	
	}
	
	public String GetPath(Intent data)
	{
		
		// Reads the DATA column of the picked media row, which holds a file-system path when the
		// provider fills it in.
		Uri uri = data.getData();//content://media/external/images/media/1152
		ContentResolver resolver = getContentResolver();
		Cursor cursor =resolver.query(uri , new String[] {MediaStore.Images.Media.DATA}, null, null,null);
		
		String path=null;
		// With no cursor, no row or no data column, the path part of the URI is returned instead of a file path.
		if (cursor == null) {
			path = uri.getPath();
		} else {
			boolean hasRow = cursor.moveToFirst();
			int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
			path = hasRow && index >= 0 ? cursor.getString(index) : uri.getPath();
			cursor.close();
		}		
		return path;
	}
	
}
