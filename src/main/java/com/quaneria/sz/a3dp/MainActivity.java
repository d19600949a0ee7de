/*
 * Hosts a Crosswalk web view that loads a local HTML page and serves as its native bridge: the
 * page calls JScallJava with a command string and an argument, and the activity answers through
 * the return value or later by calling the page's JavacallJS function with a text message. Slow
 * work is deferred: JScallJava only stores a G-code suffix filter or a Wi-Fi "name:password" in a
 * field, and a background handler_thread polls those fields every 500 ms, walks storage or joins
 * the network, then clears the field. Messages of type 2 reach the page through mHandler on the
 * main thread, while other types go to a bound CallService through a Messenger once it connects. A
 * broadcast receiver forwards scan results and connection changes to the page, and
 * onActivityResult routes file-chooser and barcode-scanner results back to it.
 */
package com.quaneria.sz.a3dp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.chromium.ui.widget.Toast;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainActivity extends AppCompatActivity {

	private XWalkView xWalkWebView;
	/**
	 * Request code used for both the file chooser intent and the storage permission request;
	 * onActivityResult matches chooser results on it.
	 */
	private static final int FILE_CHOOSER_RESULT_CODE = 123;
	private static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION = 124;
	private PendingIntent pendingIntent;
	 
	private boolean isConnected=false;
	/**
	 * Created by startPlayer and reused by doBindService, so binding must come after startPlayer.
	 */
	private Intent 					intent_s;
	/**
	 * Reply-to messenger wrapping mHandler; sendMessage sets it on every outgoing message so
	 * replies from the service are shown in the page.
	 */
	private Messenger				mMessenger;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; while it is null,
	 * sendMessage drops every message whose type is not 2.
	 */
	private Messenger				rMessenger=null;

	/**
	 * Pending upload callback, held until onActivityResult delivers the chosen Uri and then set
	 * back to null.
	 */
	private ValueCallback<Uri> uploadMessage;
	private ValueCallback<Uri[]> uploadMessageAboveL;

	private handler_thread 			handlerThread;

	private List<String> 					passableHotsPot;
	/**
	 * Set to 1 by the "scan wifi" command; onReceiveNewNetworks forwards results only while it is
	 * non-zero and then resets it, so scans the page did not ask for are not reported.
	 */
	private int 							scan_wifi_cmd = 0;
	private List<ScanResult> 				wifiList;
	private WifiManager 					wifiManager;
	private WifiReceiver 					wifiReceiver;

	private SharedPreferences 				settings1 = null;
	/**
	 * Holds the "setting:myID:<id>;" form saved under the preference key "ID".
	 */
	private String 							ClienID = "setting:myID:d;";
	/**
	 * Semicolon-separated suffix filter written by JScallJava and consumed by the polling thread;
	 * a length of 0 or 1 means no scan is pending.
	 */
	private String 							scan_gcode = "";
	/**
	 * Pending "ssid:password" for connectToHotpot, with the same length rule as scan_gcode.
	 */
	private String 							con_wifi = "";
	/**
	 * 1 while the page reports it is on its main page, which enables double-back-to-exit in
	 * onKeyDown.
	 */
	private int 							in_main_page = 1;
	private String 							con_back = "";
	/**
	 * Counts finished page loads; only the first one sends clear_message to the service.
	 */
	private int 							Page_Finish=0;
	/**
	 * Index of the next permission for permisson_check, advanced on each "main_page_out"; values
	 * above 3 request nothing.
	 */
	private int 							permis_num=0;	
	/**
	 * Last connected SSID from WifiInfo, which may be wrapped in quotes, so "set wifi" tests it
	 * with indexOf rather than equals.
	 */
	private String 							mWifiName="nowifi";

	private Button 							button1; 

	Handler handler_Timeout = new Handler(); 
	/**
	 * Shows the view 2000 ms after onCreate even if onLoadFinished has not fired, and passes the
	 * launch intent's "string_data" extra to the page; a missing extra makes escape_js return
	 * null, so the page receives the text null.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			// Show the page and pass the start data once the delay has passed
			xWalkWebView.setVisibility(View.VISIBLE);
			xWalkWebView.evaluateJavascript("javascript:JavacallJS('"+escape_js(getIntent().getStringExtra("string_data"))+"')",null);
			handler_Timeout.removeCallbacks(runnable);
		}
	};

	/**
	 * Main-thread relay for type-1 messages posted by the "send event" command, since the bridge
	 * call does not run on the UI thread, as the runOnUiThread calls elsewhere show.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String str1=msg.getData().getString("text1");
			switch (msg.what) {
				case 1: 
						xWalkWebView.evaluateJavascript("javascript:JavacallJS('"+escape_js(str1)+"')",null);
						break; 
				
				default: 
				break; 
			}
		}
	};
	
	private ServiceConnection serConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			  rMessenger = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the service binder so sendMessage can reach the service from now on, then
			// tells it the activity is running.
			rMessenger = new Messenger(service);
			mMessenger = new Messenger(mHandler);
			sendMessage("Main_onRunning",0);
		  }
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		xWalkWebView = findViewById(R.id.xwalkWebView);
		// Exposes this activity's @JavascriptInterface methods to the page under the name
		// call_java.
		xWalkWebView.addJavascriptInterface(this, "call_java");  
		xWalkWebView.setBackgroundColor(Color.parseColor("#000000"));
		// Kept hidden until the first load finishes or the 2 s runnable fires, whichever is first.
		xWalkWebView.setVisibility(View.INVISIBLE);

		xWalkWebView.setResourceClient(new  XWalkResourceClient(xWalkWebView){
			@Override
			public void onLoadFinished(XWalkView view, String url) {
				super.onLoadFinished(view, url);
				if(Page_Finish==0)
					sendMessage("clear_message",0);
				Page_Finish++;
				xWalkWebView.setVisibility(View.VISIBLE);				
			}
		});
		xWalkWebView.setUIClient(new XWalkUIClient(xWalkWebView){
			@Override
			public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
				// Keeps the page's callback so onActivityResult can return the picked file to it.
				uploadMessage = uploadFile;
				openImageChooserActivity();
			}
		});
		System.out.println("onCreate0 ");	

		xWalkWebView.load("file:///android_asset/www/Easy.html",null);

		mMessenger		= new Messenger(mHandler);
		// The thread starts and binds CallService, then polls the pending-work fields.
		handlerThread	= new handler_thread(handler);
		handlerThread.start();

		wifiReceiver = new WifiReceiver();
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// One receiver is registered twice, for scan results and for network state, and onReceive
		// branches on the action; the single unregisterReceiver in onDestroy removes both
		// registrations.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		registerReceiver(wifiReceiver, intentFilter);

		handler_Timeout.postDelayed(runnable, 2000);
	}

	  
	
	/**
	 * Accepts any MIME type; the pick comes back in onActivityResult under
	 * FILE_CHOOSER_RESULT_CODE.
	 */
	private void openImageChooserActivity() {  
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
		i.addCategory(Intent.CATEGORY_OPENABLE);  
		i.setType("*/*");  
		startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);  
	}  

	/**
	 * num 0 to 3 selects storage, camera (API 23 and up only), fine location or coarse location;
	 * each is requested only if not yet granted, and any other num does nothing. Callers pass
	 * permis_num++, so successive calls walk the list once.
	 */
	public void permisson_check(int num)
	{
		if (num==0)	
		{
			int permissionCheck4 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);    			
			if(permissionCheck4 != PackageManager.PERMISSION_GRANTED) 
			{   
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_CHOOSER_RESULT_CODE);  
			}
		}
		else if (num==1)	
		{
			if (android.os.Build.VERSION.SDK_INT >= 23) 
			{
				int checkCallPhonePermission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
				if(checkCallPhonePermission != PackageManager.PERMISSION_GRANTED) 
				{              
					ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},222);       
				} 
			}
		}
		else if (num==2)
		{
			int permissionCheck3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);    			
			if(permissionCheck3 != PackageManager.PERMISSION_GRANTED) 
			{   
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 120);  
			}
		}
		else if (num==3)
		{
			int permissionCheck2 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);    			
			if(permissionCheck2 != PackageManager.PERMISSION_GRANTED) 
			{   
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION);  
			}
		}
	}
	
	/**
	 * Sizes the buffer from available() and fills it with one read; if opening the asset fails,
	 * the exception is printed and null is returned.
	 */
	public byte[] getFromAssets(String fileName){
	        Resources res =getResources();
	        byte[] buffer=null;
	        try {
	            InputStream in = res.getAssets().open(fileName);
	            int lenght = in.available();
	            buffer = new byte[lenght];
	            in.read(buffer);
	            in.close();
	        } catch (Exception e) {  
	        	e.printStackTrace();
	        }
		 
	        return buffer;
	}
	
	/**
	 * Writes into app-private storage, replacing any existing file; exceptions, including null
	 * content from a failed asset read, are printed and swallowed.
	 */
	private void write_local_bytes(String file_name,byte[] content)
	{	
		try{
		FileOutputStream fileOut=openFileOutput(file_name, MODE_PRIVATE);
		fileOut.write(content); 
		fileOut.close();
		} catch (Exception e)
		{ 
			e.printStackTrace();
		}

	}
	
	public void copy_asset_to_local(String src_path,String des_path)
	{
		byte[] s=getFromAssets(src_path);		
		write_local_bytes(des_path,s);
	}

	
	/**
	 * Sets a JSESSIONID cookie for url, syncs it and prints the cookie read back; every exception
	 * is ignored.
	 */
	private void syncCookie(Context context, String url) {

		try {
			CookieSyncManager.createInstance(xWalkWebView.getContext());
			CookieManager cookieManager = CookieManager.getInstance();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			}

			String oldCookie = cookieManager.getCookie(url);
			String cookieValue = String.format("JSESSIONID=%s", "INPUT YOUR JSESSIONID STRING")
					+ String.format(";domain=%s", "INPUT YOUR DOMAIN STRING")
					+ String.format(";path=%s", "INPUT YOUR PATH STRING");
	
			cookieManager.setCookie(url, cookieValue);
			android.webkit.CookieSyncManager.getInstance().sync();

			String newCookie = cookieManager.getCookie(url);
			if (newCookie != null)
				System.out.println("webView.syncCookie.newCookie :" + newCookie);

		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads up to len bytes at offset start and returns them as hex, two characters per byte; it
	 * returns "" on any exception or when start is at or past the end (read gives -1), and null
	 * when len is 0, because bytesToHexString rejects a length of 0. Near the end of the file only
	 * the bytes actually read are encoded.
	 */
	public static String read_file(String file_name, int start,int len) {
		
		int r_len;
		byte buffer[] = new byte[len];
		
		try {
			
			File file = new File(file_name);
		
			RandomAccessFile ras=new RandomAccessFile(file,"r");
			ras.seek(start); 
			
			r_len=ras.read(buffer);
			ras.close();
			 if (r_len!=-1)
			 {
				 return bytesToHexString(buffer, r_len);
			 }	

		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Masks each byte with 0xFF so negative values map to 0..255, then pads single digits: byte -1
	 * gives 255, which is "ff", and byte 10 gives "a", which is padded to "0a".
	 */
	public static String bytesToHexString(byte[] src, int len){    
	    StringBuilder stringBuilder = new StringBuilder("");    
	    if (src == null || len <= 0) {    
	        return null;    
	    }    
	    for (int i = 0; i < len; i++) {    
	        int v = src[i] & 0xFF;    
	        String hv = Integer.toHexString(v);    
	        if (hv.length() < 2) {    
	            stringBuilder.append(0);    
	        }    
	        stringBuilder.append(hv);    
	    }    
	    return stringBuilder.toString();    
	}    
	private void doBindService() {
		 bindService(intent_s,serConn,Context.BIND_AUTO_CREATE);		
	}
	/**
	 * Starts the service before binding it, so it keeps running after the binding ends; called
	 * once from handler_thread.
	 */
	public void startPlayer()
	{
		intent_s = new Intent(this, CallService.class);
		intent_s.putExtra(CallService.EXTRA_PLAYLIST, "");
		intent_s.putExtra(CallService.EXTRA_SHUFFLE, false);
		startService(intent_s);
		doBindService();
	}
	
	public void stopPlayer()
	{
		
	}
	
	public void start_alarmer()
	{

	}
	
	/**
	 * Uses available() on an open stream as the size; returns 0 for a null, missing or unopenable
	 * file.
	 */
	public static long getFileSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		long length = 0;
		try {
			length = fis.available();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return length;
	}

	/**
	 * Walks the tree depth-first, skipping directories whose listFiles returns null, and tests
	 * each file name against every suffix, so a name matching two suffixes is reported twice. An
	 * empty entry between semicolons, as in "a;;b", matches every file. Each hit goes to the page
	 * as "gcode_file:<absolute path>;size:<bytes>".
	 */
	private void getFileList(File path,String filter)	{
	    
		String []	filter_s=filter.split(";");
		
		if (path.isDirectory())
        {
            File[] files = path.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                	
                	getFileList(files[i],filter);
                }
            }
        }
        else
        {

        	String filePath = path.getAbsolutePath();
        	String fileName = filePath.substring(filePath.lastIndexOf("/")+ 1);
        	
        	
        	for (int i=0;i<filter_s.length;i++)
        	{
        		if (fileName.endsWith(filter_s[i]))
        		{
        			System.out.println(filter_s[i]+"--fileName: " +fileName);
        			
        		    sendMessage("gcode_file:" + filePath+";size:"+getFileSize(path), 2);
        		}
        	}
        }
    }
	/**
	 * Type 2 is posted to the local mHandler and so to the page; every other type goes to the
	 * service only when bound, and a RemoteException is printed. Posting through a Handler lets
	 * the polling thread call this too.
	 */
	public void sendMessage(String string2,int type)
	{
		Message msg=new Message();	
		msg.what 	=type;
		msg.replyTo	=mMessenger;
		Bundle bundle=new Bundle();
		bundle.putString("text1", string2); 
		msg.setData(bundle);
		if (type==2)
			mHandler.sendMessage(msg);
		else if (rMessenger!=null)
		{
			try {
					rMessenger.send(msg);
			} catch (RemoteException e) {
					e.printStackTrace();
			}
		}
	}

	// Escapes text placed inside a single-quoted JavaScript string
	private static String escape_js(String text)
	{
		if (text == null)
			return null;
		// Backslashes must be doubled first, or the backslashes added before quotes would be
		// doubled again; it's becomes it\'s.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	 /**
	  * Main-thread handler that writes type-2 text into the page; replies from the service arrive
	  * here through replyTo, and other message types are ignored.
	  */
	 private Handler mHandler = new  Handler() {  
		  
	        @Override  
	        public void handleMessage(Message msg) {  
	            super.handleMessage(msg);
	            switch (msg.what) {  
 	            case 2:
	                String str1=msg.getData().getString("text1");
	               	xWalkWebView.evaluateJavascript("javascript:JavacallJS('"+escape_js(str1)+"')",null);  

	                break;
	            }  
	        }  
	    };
	    @Override  
	    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {  
	        System.out.println("onRequestPermissionsResult: "+requestCode);  
	        switch (requestCode) { 
	        case PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION:
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {    
	            }
	                break;  
	        }
	     }
		@Override 
		public boolean onKeyDown(int keyCode, KeyEvent event) { 
			
			boolean result=true;
			if(keyCode==KeyEvent.KEYCODE_BACK)
			{
				runOnUiThread(new Runnable() {
							  public void run() {
								xWalkWebView.evaluateJavascript("javascript:JavacallJS('main:onBackPress')",null);  
							}});
				
				if(in_main_page==1)
				{   
					if (back_pressed + 2000 > System.currentTimeMillis()) {
						finish();
					}
					else
						Toast.makeText(getBaseContext(), "Press once again to exit!",Toast.LENGTH_SHORT).show();
					back_pressed = System.currentTimeMillis();
				}


			}
			else 
				result = super.onKeyDown(keyCode, event);

			return result;
		}
		 /**
		  * Static and initially 0, so the first press always shows the hint and the value survives
		  * a recreated activity.
		  */
		 static private long back_pressed;

		 
		 @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private  void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {  
		  if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)  
		   return;  
		  Uri[] results = null;  
		  if (resultCode == Activity.RESULT_OK) {  
		   if (intent != null) {  
		    String dataString = intent.getDataString();  
		    ClipData clipData = intent.getClipData();  
		    if (clipData != null) {  
		     results = new Uri[clipData.getItemCount()];  
		     for (int i = 0; i < clipData.getItemCount(); i++) {  
		      ClipData.Item item = clipData.getItemAt(i);  
		      results[i] = item.getUri();  
		     }  
		    }  
		    if (dataString != null)  
		     results = new Uri[] { Uri.parse(dataString) };  
		   }  
		  }  
		  uploadMessageAboveL.onReceiveValue(results);  
		  uploadMessageAboveL = null;  
		 } 
		/**
		 * Order: the web view sees every result first, then the file chooser, then the custom
		 * result code 1, then ZXing; parseActivityResult returns null for request codes it did not
		 * issue, so only those results reach super.
		 */
		protected void onActivityResult(int requestCode, int resultCode,  
                Intent data) {  
			if (xWalkWebView != null) 
				xWalkWebView.onActivityResult(requestCode, resultCode, data);
			
			if (requestCode == FILE_CHOOSER_RESULT_CODE) {  
		        if (null == uploadMessage && null == uploadMessageAboveL) return;  
		        // null for a cancelled pick or a missing intent.
		        Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();  
		        if (uploadMessageAboveL != null) {  
		            onActivityResultAboveL(requestCode, resultCode, data);  
		        } else if (uploadMessage != null) {  
		            uploadMessage.onReceiveValue(result);  
		            uploadMessage = null;  
		        }  
		    }
			// Result code 1 carries a "Data" extra; the page is sent saomiao:go_write only when
			// that extra starts with "handwrite".
			if (resultCode == 1) {
				String dd = data.getStringExtra("Data");
				int index = dd.indexOf("handwrite"); //如果存在则返回位置。
				if (index == 0) {
					xWalkWebView.evaluateJavascript("javascript:JavacallJS('saomiao:go_write')", null);
				}
			}
			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			if (result != null) {
				// 处理扫描结果（在界面上显示）
				if (null != result.getContents()) {
					Toast.makeText(this, "Scan successfully,Bar code value: " + result.getContents(), Toast.LENGTH_LONG)
							.show();
					xWalkWebView.evaluateJavascript("javascript:JavacallJS('decode:" + escape_js(result.getContents()) + "')",
							null);
				} else if (resultCode != 1)
					Toast.makeText(this, "Cancel scanning!", Toast.LENGTH_LONG).show();

			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
		/**
		 * Runs "mount" and keeps the second space-separated field of each line containing
		 * extSdCard, if it is an existing directory; on any error it returns the paths gathered so
		 * far, possibly none.
		 */
		public List<String> getExtSDCardPath() 
		{ 
		    List<String> lResult = new ArrayList<String>(); 
		    try { 
		    	Runtime rt = Runtime.getRuntime(); 
		        Process proc = rt.exec("mount"); 
		        InputStream is = proc.getInputStream(); 
		        InputStreamReader isr = new InputStreamReader(is); 
		        BufferedReader br = new BufferedReader(isr); 
		        String line; 
		        while ((line = br.readLine()) != null) { 
		            if (line.contains("extSdCard")) { 
		                String [] arr = line.split(" "); 
		                String path = arr[1]; 
		                File file = new File(path); 
		                if (file.isDirectory()) { 
		                    lResult.add(path); 
		                } 
		            } 
		        } 
		        isr.close(); 
		    } catch (Exception e) { 
		    } 
		    return lResult; 
		} 
		
		
		@JavascriptInterface
		public String JScallJava(final String sname,final String dname) throws IOException {
			System.out.println("JScallJava: "+sname+"_"+dname);
			
			String 	Msg="";

			if (sname.indexOf("scan wifi")==0)	
			{
				System.out.println("scan wifi");
				// Arms the receiver so the next scan result is forwarded to the page.
				scan_wifi_cmd = 1;
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				// Removes any saved profile for the fixed printer SSID first, so the device does
				// not rejoin it from an old configuration.
				remove_ssid("GT_printer");
				wifiManager.startScan();
				Msg="xwalk scan wifi";
			}
			if (sname.indexOf("connect to ssid")==0)
			{
				System.out.println("connect to ssid");
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}
				// Handed to the polling thread, which connects within about 500 ms and then clears
				// it.
				con_wifi=dname;
				remove_ssid("GT_printer");
			}
			if (sname.indexOf("scan gcode file")==0)
			{
				System.out.println("scan gcode file");
				scan_gcode=dname;
			}
			if (sname.indexOf("open default browser")==0)
			{
				System.out.println("url:"+dname);
				open_default_browser(dname);
			}
			if (sname.indexOf("read file")==0)
			{
				// dname is "path;start;len", e.g. "/sdcard/a.gcode;0;16" returns up to 32 hex
				// characters; fewer than three parts or non-numeric numbers throw out of this
				// method.
				String []p_string=dname.split(";");
				Msg = read_file(p_string[0],Integer.parseInt(p_string[1]), Integer.parseInt(p_string[2]));
			}
			if (sname.indexOf("Save myID")==0)
			{
				ClienID="setting:myID:"+dname+";";
				// Preferences are opened lazily on first use; commit writes synchronously.
				if (settings1 == null) 
					settings1 = getSharedPreferences("setting_infos", MODE_PRIVATE); 
				settings1.edit().putString("ID", ClienID).commit();
			}

			
			if (sname.indexOf("Save URL")==0)
			{
				if (settings1 == null) 
					settings1 = getSharedPreferences("setting_infos", MODE_PRIVATE); 
				settings1.edit().putString("URL", dname).commit();
			}

			
			if (sname.indexOf("send event")==0)
			{				
				Message msg=new Message();	
				msg.what 				=1;
				Bundle bundle=new Bundle();
				bundle.putString("text1", dname); 
				msg.setData(bundle);
				// Relays dname unchanged to the page through the type-1 handler.
				handler.sendMessage(msg);
			}						
			if (sname.indexOf("get app name")==0)
			{				
				Msg= "xwalk/android/3D Geeetech printer";
			}
			if (sname.indexOf("main_page_in")==0)
			{
				in_main_page=1;
			}
			if (sname.indexOf("main_page_out")==0)
			{
				// Requests the next permission in permisson_check's order each time the page
				// leaves its main page.
				permisson_check(permis_num++);	    			
				in_main_page=0;
			}
			
			
			if (sname.indexOf("open decode")==0)	
				show_close_code(sname); 
			if (sname.indexOf("close decode")==0)	
				show_close_code(sname); 

			if (sname.indexOf("go center")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_center')",null);  
					}}); 
		     }
			if (sname.indexOf("go login")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_login')",null);  
					}}); 
		     }
			if (sname.indexOf("go back list")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_back_list')",null);  
					}}); 
				
		     }
			if (sname.indexOf("go buzz")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_buzz')",null);  
					}}); 
		     }
			if (sname.indexOf("go print")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_print')",null);  
					}}); 
		     }
			if (sname.indexOf("go gallary")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_gallary')",null);  
					}}); 
		     }
			if (sname.indexOf("go me")==0)	
			{
				runOnUiThread(new Runnable() {
					  public void run() {
						  xWalkWebView.evaluateJavascript("javascript:JavacallJS('social:go_me')",null);  
					}}); 
		     }
			
		     if (sname.indexOf("set wifi")==0)	
			{
				 // Uses a substring test because the stored SSID may carry surrounding quotes.
				 int index = mWifiName.indexOf("GT_printer"); //如果存在则返回位置。
				
				 if (index>=0)
					 runOnUiThread(new Runnable() {
						  public void run() {
								xWalkWebView.evaluateJavascript("javascript:JavacallJS('connected wifi:GT_printer')",null);  
						    	
						}});	
				 else
				 {
			    	Toast.makeText(getBaseContext(),"No connection to printer WiFi", Toast.LENGTH_SHORT).show();
			    	runOnUiThread(new Runnable() {
						  public void run() {
								xWalkWebView.evaluateJavascript("javascript:JavacallJS('connected wifi:not GT_printer')",null);  
						    	
						}});	
				 }
		     }
			 if (sname.indexOf("model url")==0)	
			 {
				runOnUiThread(new Runnable() {
					  public void run() {
							xWalkWebView.evaluateJavascript("javascript:JavacallJS('modelUrl;"+escape_js(dname)+"')",null);  
					    	
					}});	
			 }
			 if (sname.indexOf("model list id")==0)	
			 {
				runOnUiThread(new Runnable() {
					  public void run() {
							xWalkWebView.evaluateJavascript("javascript:JavacallJS('modelListID;"+escape_js(dname)+"')",null);  
					    	
					}});	
			 }

			return Msg;
		}

		@Override
		protected void onNewIntent(Intent intent) {
			if (xWalkWebView != null) {
				xWalkWebView.onNewIntent(intent);
			}
		}

		@Override
		protected void onPause() {
			super.onPause();
			sendMessage("Main_onPause",0);
			if (xWalkWebView != null) {
				xWalkWebView.pauseTimers();
				xWalkWebView.onHide();
			}
		}

		@Override
		protected void onResume() {
			sendMessage("Main_onResume",0);
			super.onResume();
			if (xWalkWebView != null) {
				xWalkWebView.resumeTimers();
				xWalkWebView.onShow();
			}
		}

		@Override
		protected void onDestroy() {
			sendMessage("Main_onDestroy",0);
			unregisterReceiver(wifiReceiver);
			handlerThread.interrupt();
			super.onDestroy();
			if (xWalkWebView != null) {
				xWalkWebView.onDestroy();
			}
		}

/**
 * Checks from most to least specific; a mixed-mode capability string such as
 * [WPA-PSK-CCMP][WPA2-PSK-CCMP] contains both and yields psk2, and an open network yields "".
 */
public String IS_encrypt(ScanResult wifiinfo)
{
	String cap;
	
	if (wifiinfo.capabilities.contains("WPA2-PSK")) 
		cap="psk2";
	   else if(wifiinfo.capabilities.contains("WPA-PSK"))
		   cap="psk";
	   else if(wifiinfo.capabilities.contains("WPA-EAP"))
		   cap="eap";
	   else if(wifiinfo.capabilities.contains("WEP"))
		   cap="wep";
	   else 
		   cap="";
	return cap;
}
/**
 * Sends one "ssid:<SSID>:<security>" message per result, e.g. ssid:Home:psk2, but only when the
 * page requested the scan.
 */
public void onReceiveNewNetworks(List<ScanResult> wifiList) {  
    passableHotsPot					= new ArrayList<String>();  
    
	if (scan_wifi_cmd!=0)
	{
		for (ScanResult result : wifiList) {
			System.out.println((result.SSID));
			
			xWalkWebView.evaluateJavascript("javascript:JavacallJS('ssid:"+escape_js(result.SSID)+":"+IS_encrypt(result)+"')",null);
		}
		scan_wifi_cmd=0;
	}
}
/**
 * Disables, removes and saves, so the profile is gone from the stored configuration as well.
 */
public void remove_ssid(String ssid)
{
	WifiConfiguration tempConfig = this.isExsits(ssid);		
	if(tempConfig != null) {	
		int 	wcgID = tempConfig.networkId;		
		wifiManager.disableNetwork(wcgID);		
		wifiManager.removeNetwork(wcgID);		
		wifiManager.saveConfiguration();	
		System.out.println("tempConfig  not null id:"+wcgID);
	}
}
/**
 * ssid must contain a colon; it splits on the first one, so "Lab:pa:ss" gives name Lab and
 * password pa:ss. It then disconnects and enables the new network with other networks disabled
 * before reconnecting.
 */
public void connectToHotpot(String ssid)
{
    System.out.println("wifi  connectToHotpot ");

    int 					wcgID;
    boolean 				flag;
    String                	ssid_name;
    String                	ssid_pass;
    
    int i=ssid.indexOf(":");
   	ssid_name = ssid.substring(0,i);
    ssid_pass = ssid.substring(i+1);
    System.out.println("wifi ssid_name:"+ssid_name);
    
    WifiConfiguration wifiConfig = setWifiParams(ssid_name, ssid_pass);
    
    wcgID = wifiManager.addNetwork(wifiConfig);
    System.out.println("addNetwork new");	

    wifiManager.disconnect();		
    wifiManager.enableNetwork(wcgID, true);		
    flag = wifiManager.reconnect();		
    System.out.println("wifi  connect success-!? "+flag+"_"+wcgID);
}

/**
 * Saved SSIDs are stored in quotes, so the comparison uses the quoted form; returns null when the
 * list is unavailable or nothing matches.
 */
private WifiConfiguration isExsits(String SSID) {
	
	List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
	if (existingConfigs == null)
		return null;
	for (WifiConfiguration existingConfig : existingConfigs) {
		if (existingConfig.SSID.equals("\"" + SSID + "\"")) 
		{			
			return existingConfig;
		}
	}
	  return null;
}
/**
 * An empty password gives an open network (KeyMgmt.NONE), otherwise WPA-PSK with the quoted
 * passphrase; hiddenSSID lets the network be joined even when it is not broadcast.
 */
public WifiConfiguration setWifiParams(String ssid, String pass) {
	WifiConfiguration apConfig = new WifiConfiguration();
	
	apConfig.allowedAuthAlgorithms.clear();	
	apConfig.allowedGroupCiphers.clear();	
	apConfig.allowedKeyManagement.clear();	
	apConfig.allowedPairwiseCiphers.clear();		
	apConfig.allowedProtocols.clear();
	
	apConfig.SSID = "\"" + ssid + "\"";
	apConfig.hiddenSSID = true;
	apConfig.status = WifiConfiguration.Status.ENABLED;
	if (pass.length() > 0) {
		apConfig.preSharedKey = "\"" + pass + "\"";
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
	} else
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	return apConfig;	
}
/**
 * Forwards non-empty scan results to onReceiveNewNetworks; on a connected network-state change it
 * records the SSID in mWifiName and reports it to the page.
 */
private final class WifiReceiver extends BroadcastReceiver {  
      
    @Override  
    public void onReceive(Context context, Intent intent) {  
    	
        String action 						= intent.getAction();  

        if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {  
            wifiList = wifiManager.getScanResults();  

            System.out.println("wifi  WifiReceiver0 "+(wifiList == null ? 0 : wifiList.size()));	

            if (wifiList == null || wifiList.size() == 0)  
                return;  

            System.out.println("wifi WifiReceiver ");	

            onReceiveNewNetworks(wifiList);  
              
        } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {  
            final int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);  
            switch (wifiState) {  
                default:  
                    break;  
            }  
        }  
       
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo mInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (mInfo != null) {
				if (mInfo.isConnected()) {
					WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();
					mWifiName = ssid;
					System.out.println("wifi  connect success;;;; " + ssid);

					xWalkWebView.evaluateJavascript("javascript:JavacallJS('connected wifi:" + escape_js(ssid) + "')", null);

				}
			}
		}


    }  
}  
 /**
  * Hands the URL to whatever app handles ACTION_VIEW for it.
  */
 public void open_default_browser(String load_url)
	{
		Uri uri = Uri.parse(load_url);  
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		startActivity(intent);  
	} 
	
	/**
	 * Only "open decode" has an effect; it starts the barcode scanner.
	 */
	public void show_close_code(String load_url) {

		if (load_url.indexOf("open decode") == 0)
			onScanBarcode();

		if (load_url.indexOf("close decode") == 0) {
		}
	}

	/**
	 * Launches the ZXing scan with the custom capture activity; the decoded text returns through
	 * onActivityResult as a "decode:" message.
	 */
	public void onScanBarcode() {
		IntentIntegrator intentIntegrator = new IntentIntegrator(this);
		intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
				.setPrompt("Point the camera at the code and you're done..") // Scanning
																				// prompt
				.setOrientationLocked(false) // orientation not locked
				.setCaptureActivity(CustomScanAct.class) // Set custom scan
															// Activity
				.initiateScan();
	}

 /**
  * Its mHandler field holds the type-1 handler passed in, not the activity's mHandler of the same
  * name.
  */
 private class handler_thread extends Thread {
		Handler mHandler;
		handler_thread(Handler h) {
			mHandler = h;
		}

		public void run() {

			startPlayer();		
			start_alarmer();
			
			while (true) {
				try {
					// Sleeping here is also where onDestroy's interrupt lands, ending the loop.
					Thread.sleep(500); /* 在这个函数里统一检测 */

					if (scan_gcode.length()>1)
					{
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
						{
							File sdDir = null;
							sdDir	= Environment.getExternalStorageDirectory();//获取根目录
							System.out.println("sdDir: "+sdDir.toString());
							getFileList(sdDir,scan_gcode);
							
							List<String> extPaths = getExtSDCardPath(); 
							for (String path : extPaths) { 
							    System.out.println("外置SD卡路径："+path+"\r\n"); 
							    File file_e = new File(path);  
							    getFileList(file_e,scan_gcode);				
							}
						}
						// Cleared after the walk, so each request scans the external storage root
						// and any external SD card paths once.
						scan_gcode = "";
					}
					if (con_wifi.length()>1)
					{
						connectToHotpot(con_wifi);
						con_wifi = "";
					}

				} catch (InterruptedException e) {
					return;
				}

			}
		}
	}
}
