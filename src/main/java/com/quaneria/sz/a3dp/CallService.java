/*
 * Runs a long-lived background service that keeps a WebSocket push connection to the host stored
 * in preferences and polls two HTTP endpoints. It also keeps a foreground notification posted,
 * using id 273 for every notification. onStartCommand arms a wake-up alarm that lets Alarmreceiver
 * revive the service, posts a silent notice and starts a ThreadShow loop that ticks every 100 ms.
 * The bound activity sends text through mMessenger into str1. While that text is one of the
 * Main_on markers, the loop drops the socket and skips polling; otherwise it reconnects after a
 * stretch with no socket traffic. PushClient callbacks build replies into answser1 and set
 * have_str and wait_load, which the loop consumes to send them.
 */
package com.quaneria.sz.a3dp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Timer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public class CallService extends Service{
	
	/**
	 * Intent extra keys read in onStartCommand; their values are passed to play, which does not
	 * read its parameters.
	 */
	public static final String EXTRA_PLAYLIST = "EXTRA_PLAYLIST";
    public static final String EXTRA_SHUFFLE = "EXTRA_SHUFFLE";

    String playlist;
    private boolean isPlaying = false;
    private boolean useShuffle;

    /**
     * Reply channel taken from msg.replyTo of the latest client message; it stays null until a
     * client sends something.
     */
    protected Messenger cMessenger;
    /**
     * Reply built by PushClient.onMessage for a call or hang-up; the loop sends it once wait_load
     * is 1 and have_str is 4.
     */
    public String answser1;
    public int wait_load;
    /**
     * Last text1 string from a bound client; the loop checks it against the Main_onPause,
     * Main_onRunning and Main_onResume markers.
     */
    protected String str1 = "";
    private String ser_url = "";
    private PushClient c = null;
	private BufferedReader Cin;
	private PrintWriter Cout;
	private Socket Csocket;
	private int ser_port ;

	/**
	 * Flag shared by socket callbacks and the loop: 3 after a close, 2 after update_loginID, 4
	 * while answser1 waits to be sent, and 0 once the loop has handled it.
	 */
	private int have_str = 3;
	private String ClienID0="setting:myID::;recent call:a;";
	private String loginCMD;
    public int onpause = 0;
	private WifiManager wifiManager;
	private ThreadShow server_Thread = null;
	public int onLine_n;//在线时间长度

	private int BT_status = 0;
	/**
	 * Loop ticks since the last socket message. Above 160 the loop reconnects, so 200 forces a
	 * reconnect on the first tick after the client leaves the foreground.
	 */
	private int onlive_count =0;
	
	private String  printer_status = "";

	/**
	 * Last message count from the HTTP endpoint; while it is above 0, silent notices are not
	 * posted. A clear_message command resets it.
	 */
	private int old_len =0;
	/**
	 * Length of the last blog text after the title key, kept in the blog_infos Len preference so
	 * that a restarted service does not raise the same notice again.
	 */
	private int old_len_blog =0;
	
	private String user_name="";
	
	protected Timer mTimer;
	private BroadcastReceiver mReceiver;
	

	public static final int TEST=0;

	
	
	
	/**
	 * Loads the login ID and host first, then registers ScreenReceiver for screen on and off
	 * broadcasts; onDestroy unregisters it.
	 */
	public void onCreate() {
		System.out.println("----> call service create");
		update_loginID();

		mTimer = new Timer();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new ScreenReceiver();
		registerReceiver(mReceiver, filter);
		super.onCreate();
	}
	
	/**
	 * After unregistering, it starts the service again at once, so a stop is followed by a fresh
	 * instance.
	 */
	public void onDestroy() {
		unregisterReceiver(mReceiver);
	    Intent localIntent = new Intent();
	    localIntent.setClass(this, CallService.class);
	    startService(localIntent);
	    
		System.out.println("  Call service onDestroy! ");
	}
	

		
		/**
		 * Reduces the stored ID setting to the text between myID: and the next semicolon. Example:
		 * setting:myID:abc123;recent call:a; gives abc123 and loginCMD abc123;login. A stored
		 * value of 12 characters or fewer, including the empty default, becomes setting:myID::;,
		 * which yields the ID : and loginCMD :;login.
		 */
		public void update_loginID()
		{
			
			// Stored as decimal text by getResultString_blog; an empty value means nothing has
			// been stored yet.
			String len_str = getSharedPreferences("blog_infos", MODE_PRIVATE).getString("Len", "");
			if(len_str.length()>0)
			{
				old_len_blog = Integer.parseInt(len_str);
			}
			
			//获取本机登录用户的ID--------------------------------------------------------------------------
			int ii;
			SharedPreferences settings1=getSharedPreferences("setting_infos", MODE_PRIVATE);
		   
			ClienID0 =settings1.getString("ID",""); 
			ser_url =settings1.getString("URL",""); 

			if(ClienID0.length()<=12)
			{
				ClienID0 ="setting:myID::;";
			}
			// When myID: is absent, the whole stored string is used as the ID unchanged.
			ii=ClienID0.indexOf("myID:");
			if(ii>=0)
			{
				ClienID0=ClienID0.substring(ii);//删除ID之前的信息
				int jj;
				jj=ClienID0.indexOf(";");
				if(jj<0)
				{
					ClienID0 = ClienID0.substring(5);//删除ID之前的信息	
				}
				else
				{
					ClienID0 = ClienID0.substring(5,jj);//删除"ID:"之前的信息	,截断
				}
			}
			
			loginCMD = ClienID0+";login";
			// Set to 2 so the loop clears it to 0 on its next pass.
			have_str = 2;
			System.out.println("update_loginID:"+ClienID0+" url:"+ser_url);

		}

	
	/**
	 * Each start re-arms the 20 s alarm and re-posts the silent foreground notice. A new
	 * ThreadShow is created only when none exists or the previous one has ended, so repeated
	 * starts from Alarmreceiver do not add loops.
	 */
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {

		playlist = intent.getStringExtra(EXTRA_PLAYLIST);
        useShuffle = intent.getBooleanExtra(EXTRA_SHUFFLE, false);

		start_boardcast(this);  

		play(playlist, useShuffle);

	    if ( server_Thread == null || false ==server_Thread.isAlive()) {
	    	server_Thread = new ThreadShow();
	    	server_Thread.start();}  
		
		 Log.w(getClass().getName(), "mGot to play()!");
	 return 0; 
	 }

	/**
	 * Repeats every 20000 ms on the elapsed-time clock, waking the device and firing first at
	 * once. Its intent has no action, so it does not match the intent in start_alarmer, and the
	 * two alarms stay set side by side.
	 */
	private void start_boardcast(Context context) {

		Intent intent = new Intent(context, Alarmreceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);

	    long time = 20* 1000;
	    long firstime = SystemClock.elapsedRealtime();
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	     
	   am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,time, sender);    
	}

	public static String getParamsEncoding() {
        return DEFAULT_PARAMS_ENCODING;
    }
	
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";

	
    /**
     * Yields application/x-www-form-urlencoded; charset=UTF-8.
     */
    public static String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
    }
    
    private static final int CONNECT_TIME_OUT = 3000;
    private static final String LOG_TAG = "Http->JDK";

    /**
     * Reads the whole body, keeps the text between the first colon and the first closing brace,
     * and parses it as the message count. Example: {"count":3} gives 3. If 3 is above 0 and
     * differs from old_len, a notice with sound opens MainActivity with the new_social_message
     * extra. A missing colon or brace, or non-numeric text, raises a RuntimeException that is
     * caught, and the partly cut text is returned.
     */
    private String getResultString(InputStream inputStream, String encode) {
    	
    	
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                }
                result = new String(outputStream.toByteArray(), encode);
                
                result = result.substring(result.indexOf(":") +1,result.indexOf("}"));

                len = Integer.parseInt(result);
                if(len>	0 && old_len!= len)
                {
                	old_len = len;
                	   show_noti("EasyPrint 3D","Have new message",1,"string_data",
                			   "new_social_message");
                }                

            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * Sends a GET with 3 s connect and read timeouts and parses the body only on status 200. It
     * returns null for other statuses or I/O errors, and the finally block disconnects in every
     * case.
     */
    public String performGetRequest(String baseUrl) {
        String result = null;
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(baseUrl);
            if (url != null) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIME_OUT);
                connection.setReadTimeout(CONNECT_TIME_OUT);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                int responseCode = connection.getResponseCode();
                if (200 == responseCode) {
                    InputStream inputStream = connection.getInputStream();
                    result = getResultString(inputStream, getParamsEncoding());
                } else {
                    Log.e(LOG_TAG, "Connection failed: " + connection.getResponseCode());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
    
    
    /**
     * Finds the "title": key. If it sits at index 10 or lower, including -1 for a missing key, the
     * body is returned without any notice. Otherwise the text after the 8-character key is kept,
     * and its length serves as the change marker. Example: key at index 40 in a 120-character body
     * gives 72 characters; if 72 differs from old_len_blog, it is saved and shown as the notice
     * text. Only IOException is caught here.
     */
    private String getResultString_blog(InputStream inputStream, String encode) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        String result = "";
        if (inputStream != null) {
            try {
                while ((len = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, len);
                }
                
                result = new String(outputStream.toByteArray(), encode);
                
                len = result.indexOf("\"title\":");
                if(len<=10) return result;

                result = result.substring(len+8);
                len = result.length();
                
                
                if(len>	0 && old_len_blog!= len)
                {
                	old_len_blog = len;
                	SharedPreferences settings1=getSharedPreferences("blog_infos", MODE_PRIVATE);
                	settings1.edit().putString("Len",  "" + len).commit();
                	
                	   show_noti_blog("EasyPrint 3D",result,
                			   "string_data","new_blog_message");
                }                

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }

    /**
     * Same request steps as performGetRequest, but the body goes to the blog parser.
     */
    public String performGetRequest_blog(String baseUrl) {
        String result = null;
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(baseUrl);
            if (url != null) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIME_OUT);
                connection.setReadTimeout(CONNECT_TIME_OUT);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                int responseCode = connection.getResponseCode();
                if (200 == responseCode) {
                    InputStream inputStream = connection.getInputStream();
                    result = getResultString_blog(inputStream, getParamsEncoding());
                } else {
                    Log.e(LOG_TAG, "Connection failed: " + connection.getResponseCode());
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
    
	
	   /**
	    * Blog notices always use the sound variant.
	    */
	   private void show_noti_blog(String info, String content, String key ,String value){
		
		   show_noti(info,  content,1,  key,value);
		   
	   }
	   /**
	    * With sound 0 it posts a silent notice that has no tap action and serves as the foreground
	    * notice. Any other value adds a tap action, vibration and the default notification sound.
	    * Both variants replace the same foreground notification.
	    */
	   private void show_noti(String info, String content,int sound, String key ,String value){
		   
		   // a silent notice is skipped while a message count is pending
		   if( sound==0 && old_len >0)  return;

		  int icon = R.mipmap.logo05;

		   {

               Intent actionIntent = new Intent(this, MainActivity.class);
               // The key and value are attached only when the key has more than one character, so
               // the silent calls that pass empty strings add no extra.
               if(key.length()>1)
               {
            	   actionIntent.putExtra(key, value);
               }
               // Uses request code 0 with FLAG_UPDATE_CURRENT, so the latest extras replace those
               // of any earlier pending intent.
               PendingIntent actionPendingIntent = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			   if(sound==0) 
			   {
			     Notification notification = new Notification.Builder(this)
			    .setContentTitle(info)
			    .setContentText(content)
			    .setPriority(Notification.PRIORITY_MAX)
			    .setSmallIcon(icon)
			    .setAutoCancel(true)
			    .build();

			   startForeground(273, notification);
			   }
			   else
			   {
			     // The vibration pattern waits 0 ms, vibrates 300 ms, pauses 500 ms, then vibrates
			     // 700 ms.
			     Notification notification = new Notification.Builder(this)
			    .setContentTitle(info)
			    .setContentText(content)
			    .setPriority(Notification.PRIORITY_MAX)
			    .setSmallIcon(icon)
				.setContentIntent(actionPendingIntent)
			    .setAutoCancel(true)
		        .setVibrate(new long [] {0, 300, 500, 700})
			    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
			    .build();
			        
			  startForeground(273, notification);
			   }
		   }
	   }
		   /**
		    * Sets isPlaying, posts the silent foreground notice and clears printer_status; neither
		    * parameter is read.
		    */
		   @SuppressLint("NewApi")
		   private void play(String playlist, boolean useShuffle) {
		   
           isPlaying = true;
           System.out.println("Notification:0 ");
           
           show_noti("","",0,"","");
           
           printer_status ="";
	   }
	   
	   
    /**
     * NEW_TASK is required to start an activity from a service context; CLEAR_TASK replaces any
     * existing task of MainActivity.
     */
    public void start_activity()
    {
    	
         Intent intent = new Intent(getBaseContext(), MainActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(intent);

          Log.w(getClass().getName(), "start_activity");	
    	
    }
    
	@SuppressLint("NewApi")
	private void stop() {
		
        if (isPlaying) {
                Log.w(getClass().getName(), "Got to stop()!");
                isPlaying = false;
        }
}
	

	/**
	 * Wraps the text under text1 in a message with what 0; the message is only logged when no
	 * client has supplied a reply Messenger yet.
	 */
	public void SendMessage_toMain( String sendstr)
	{

		try {
			Message msg = new Message();
			msg.what = 0;
			Bundle bundle = new Bundle();
			bundle.putString("text1", sendstr);
			msg.setData(bundle);
				
			if(cMessenger!=null)
			{
				cMessenger.send(msg);
			}
			Log.w(getClass().getName(), "0send message!"+sendstr);

 
		} catch (RemoteException e) {
			e.printStackTrace();
		}		
	}

	
	
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
			 {
			     public void handleMessage(Message msg) 
			     {   
			         if(msg.what == 1)
			         {  
			        	 
			         }
			     } 
			 };
	 
			 
	/**
	 * Every incoming message overwrites str1 and cMessenger before the switch, so even an unknown
	 * what value changes how the loop behaves.
	 */
	private Handler mHandler = new Handler() 
	{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		    str1 = msg.getData().getString("text1"); 
 		    cMessenger = msg.replyTo; 

			switch (msg.what) {
			
			case TEST:
				Log.w(getClass().getName(), "Service mHandler:" + str1);

				// On clear_message it resets the count, reposts the silent notice, and then marks
				// the client as running so that the loop keeps the socket closed.
				if(str1=="clear_message")
				{
					old_len = 0;
					show_noti("EasyPrint 3D","",0,"","");
					str1 = "Main_onRunning";
				}
					break;
			case 1:
		        	System.out.println("mBluetoothAdapter receive: "+str1);
		        	break;

				
			default:
					break;
				}

			}


		};

	/**
	 * Clients bound through onBind send their commands to this Messenger.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

 @Override
	 public IBinder onBind(Intent intent) {
	        Log.w(getClass().getName(), "on bind!");
	 
	        return mMessenger.getBinder();
	 }
  
 
		Handler handler_timeout = new Handler();

     Runnable runnable = new Runnable() {
           @Override
           public void run() {
           }
      };


    // 需要android.permission.GET_TASKS权限
    public boolean isClsRunning(String pkg, String cls) {
        // Reads only the most recent task and returns true when the package and class of its top
        // activity both match.
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo taskInfo = task.get(0);
        if (taskInfo != null) {
            if (TextUtils.equals(taskInfo.topActivity.getPackageName(), pkg)
                    && TextUtils.equals(taskInfo.topActivity.getClassName(),
                            cls)) {
                isRunning = true;
            }
        }
        return isRunning;
    }
	/**
	 * Reloads the ID and host before each attempt. connectBlocking holds the loop thread until the
	 * handshake succeeds or fails, and a bad URI returns early with c left null.
	 */
	private void start_websocket() {
        update_loginID();
        // Example: abc123;login passes this check. The fallback :;login splits into an empty first
        // part, so no connection is made.
        if(loginCMD.split(":")[0].length()>0&&ser_url.length()>=2 ){
         
		printer_status = "";
		show_noti("EasyPrint 3D","",0,"","");
		
        try {
            c = new PushClient( new URI( "ws://"+ser_url+":5000" ),  new Draft_17() );
        } catch ( URISyntaxException e ) {
            e.printStackTrace();
            return;
        }

        try {
			c.connectBlocking();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        }
    }
	
	/**
	 * Returns true when the top activity of the most recent task belongs to myPackage.
	 */
	public boolean isForeground(String myPackage){
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(1); 
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity; 
       return componentInfo.getPackageName().equals(myPackage);
       }
	/**
	 * A 2 s repeating wake-up alarm whose action is repeating. It is armed each time a ThreadShow
	 * starts.
	 */
	public void start_alarmer()
	{
		Intent intent = new Intent(this, Alarmreceiver.class);
	    intent.setAction("repeating");       
	 PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

	    long firstime = SystemClock.elapsedRealtime();
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	     
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 
		     2*1000, sender);  
	}
	 class ThreadShow extends Thread{
		 private int cn;
		 @Override public void run() {
			 int n_mess;
			 n_mess =0;
			 // The user name from a bind_more message is appended to this address.
			 String url_msg = "http://www.vendor-one.example/Social/user_info.php?request_type=user_message&user_name=";
			 String url_blog = "http://www.vendor-two.example/blog/?from=push";
			 start_alarmer();
			 Log.w(getClass().getName(), "call service thread start");
			 
		
			 while(true){

				 // Polls every 51 ticks, about 5 s plus request time. The message endpoint is
				 // polled only after bind_more has supplied a user name, and neither endpoint is
				 // polled while a Main_on marker is set.
				 n_mess++;
				 if(n_mess>50){
					 n_mess=0;
					 if(user_name.length()>0 && str1!="Main_onPause" && str1!="Main_onRunning" && str1!="Main_onResume"){
						 performGetRequest( url_msg+user_name);					 
					 }
					if(str1!="Main_onPause" && str1!="Main_onRunning" && str1!="Main_onResume")
					{
						performGetRequest_blog(url_blog);
					}
				 }
			 try {
				sleep(100);
			} catch (InterruptedException e) {
				Log.w(getClass().getName(), "thread error!");
	
				e.printStackTrace();
			}

				// While the client is in front, an open socket is closed each tick, and
				// onlive_count is set to 200 so that a reconnect follows as soon as the client
				// leaves.
				if(str1=="Main_onPause" || str1=="Main_onRunning"  || str1=="Main_onResume"){
					if( c!=null) {
						if( c.isOpen())c.close();
					}
					onlive_count = 200;
				}
				else
				{
					// After more than 160 quiet ticks, about 16 s plus the work done per tick, any
					// socket that is not closed is dropped and a new one is opened.
					if(onlive_count>160)
					{
					
						if(c!=null)
						{
							if( c.isClosed() == false)
							{
								c.close();
								onlive_count = 0;
								c= null;					    		
							}
						}
						
						onlive_count = 0;
						start_websocket();
						Log.w(getClass().getName(), "restart web socket");	
				    } 				
					else
					{
						onlive_count ++;
					}

					if(have_str ==2){
						have_str = 0;
					}

					if(have_str ==1){
						if(c!=null) {
							if( c.isClosed() == false)
							{
								Log.w(getClass().getName(), "send22222:"+str1);	
								cn = cn+1;
							}
							have_str = 0;
						}
					}
					
					// A pending answer is sent only if the socket is open and the text is
					// non-empty. The flags are cleared only when a client object exists.
					if(wait_load ==1 && have_str ==4){
					
						if(c!=null) {
							if( c.isClosed() == false &&answser1.length()>0)
							{
								Log.w(getClass().getName(), "send answser1:");
								c.send(answser1);
							}
							wait_load =0;
							have_str = 0;
						}
					}
				}
			 }
		 }
	 }
		   

    /**
     * Nested in the service, so its callbacks write the service fields directly. The library calls
     * them from its own connection thread, which runs alongside ThreadShow.
     */
    public class PushClient extends WebSocketClient {
    	
			public PushClient( URI serverUri , Draft draft ) {
				super( serverUri, draft);
			}
			
			public PushClient( URI serverURI ) {
				super( serverURI);
			}

			@Override
			public void onOpen( ServerHandshake handshakedata ) {
				System.out.println( "opened connection" );
			}
			
		

			@Override
			public void onMessage( String message ) {
			
				// Any message counts as traffic and delays the loop's reconnect.
				onlive_count = 0;
				System.out.println( " received: "+message );
				onLine_n =0;

				int ii;

                // A call message must not begin with ;call;. Example: u42;call;p7 gives ii 3 and
                // the answer p7;answer;u42. When the app is in front with the screen on, have_str
                // 4 lets the loop send the answer; otherwise MainActivity is opened and have_str
                // is left as it was.
                if( message.indexOf(";call;")>0)
                {
                	if(isForeground("com.quaneria.sz.a3dp") && ScreenReceiver.wasScreenOn)
                	{
                		have_str = 4;

                	}
                	else
                	{
                		start_activity();
                		onpause=0;
                	}
    		wait_load = 1;

        	ii=message.indexOf(";");

    		answser1 = message.substring(ii+6)+";answer;"+message.substring(0,ii);
    		
    		System.out.println( "answer1: "+answser1 );

                }
                // The branches are swapped relative to a call. Example: u42;hang up;p7 gives the
                // answer p7;hang up ok;u42, since ;hang up; is 9 characters long.
                if( message.indexOf(";hang up;")>0)
                {
                	if(isForeground("com.quaneria.sz.a3dp") && ScreenReceiver.wasScreenOn)
                	{
                		start_activity();
                		onpause=0;                	
                	}
                	else
                	{
                			have_str = 4;

                	}
			wait_load = 1;

			ii=message.indexOf(";");

			answser1 = message.substring(ii+9)+";hang up ok;"+message.substring(0,ii);
			
			System.out.println( "answer hang up: "+answser1 );

                }

                // The server greeting is answered with the login, for example
                // abc123;login;type;Android_bg.
                if( message.indexOf("hi new usr")==0)
                {
                    send(loginCMD+";type;Android_bg");
            		have_str = 0;
                }
                
                // Answers this message with the ID and ;live, for example abc123;live.
                if( message.indexOf("hi sheep")==0)
                {
            		ii=loginCMD.indexOf(";login");

                	send(loginCMD.substring(0,ii)+";live"  );
                }




			// The fourth semicolon-separated field becomes the user name, which turns on message
			// polling.
			if( message.indexOf( "bind_more;")==0)
			{
				user_name = message.split(";")[3];
				printer_status = "";
			}
			
			// Stores setting:myID:;, from which update_loginID then derives an empty ID, and
			// closes the socket.
			if( message.indexOf( "has login by other user")==0)
			{
				
				SharedPreferences settings_tmp=getSharedPreferences("setting_infos",MODE_PRIVATE);
	            ClienID0 ="setting:myID:;";
	    		settings_tmp.edit().putString("ID",ClienID0).commit();
	    		loginCMD = "";
	    		System.out.println( "clear user ID");
	        	close();
			}
			
			// The text after printer_ up to the next semicolon becomes the status. Example:
			// x;printer_busy;12mm; gives busy, with 12mm; as speed text. When the status changes
			// from a non-empty earlier value, the callback waits 1 s before storing it.
			int i1 = message.indexOf("printer_" );

			if(i1>=0){
				
					int j = message.substring(i1).indexOf(";");
					String print_tmp =  message.substring(i1+8,i1+j);
					
					j = message.indexOf("mm;");
					String speed_tmp="";
					if(j>=0){
						 speed_tmp =  message.substring(i1+8+print_tmp.length()+1,j+3);						
					}
				
				if(printer_status != "" && print_tmp.equals(printer_status)==false)
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}
				printer_status =  print_tmp;
			}
			
			}

			@Override
			public void onFragment( Framedata fragment ) {
				// Decodes the fragment payload with the platform default charset.
				System.out.println( "received fragment: " + new String( fragment.getPayloadData().array() ) );
			}

			@Override
			public void onClose( int code, String reason, boolean remote ) {
				System.out.println( "Connection closed by " + ( remote ? "remote peer" : "us reason:" ) + reason );
				// Marks the connection as closed; reconnection is left to the loop's counter.
				have_str = 3;
			}

			@Override
			public void onError( Exception ex ) {
				ex.printStackTrace();

						System.out.println( "Connection onError");
			}
		}
    

}
