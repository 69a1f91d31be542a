/*
 * Hosts the Unity game on Android and links it to the game SDK and to device services. onCreate
 * reads the SIM card type and calls the native GetEPSignature. It then starts ErPaoShouService,
 * posts SDK initialisation to the UI thread and registers an event receiver. A purchase starts in
 * buyGoods, which stores the goods fields and passes the price and order id to the SDK pay call.
 * The receiver's pay events then call buySuccess, which reads those same fields and sends the
 * result to Unity's _MyClass object.
 */
package com.torteno.erzhanjuji;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressLint("NewApi")
public class ErPaoShouActivity extends UnityPlayerActivity {	
	private static final String TAG = "Android__ErPaoShouActivity__";
	
	private Context m_context = null;

	private ProgressDialog mProgressDialog; // 进度框
	
	/**
	 * Card type from getPhoneType: -1 until it runs, then 0 to 3. onCreate reads it to set
	 * m_ydChange.
	 */
	private int m_phoneType = -1;
	
	// 订单信息
	private String m_goodsId;
	/**
	 * Set together by buyGoods and read later by sdkPay and buySuccess, so a second buyGoods
	 * before the first pay event arrives changes what that event reports.
	 */
	private String m_goodsCode;
	private String m_orderId;
	private String m_goodsPrice;
	// 移动卡标志
	private int m_ydChange;
	
	// 登录状态标志
	private boolean b_login = false;
	
	// 初始化标志
	private boolean b_initSdk = false;
	
	/**
	 * Implemented in the erpaojni library loaded by the static block; onCreate calls it once.
	 */
	public native void GetEPSignature();

	/**
	 * Cache filled by getSignature. signature starts empty and keeps its last value when a lookup
	 * fails.
	 */
	private Signature[] signatures;
	PackageManager manager;
	private StringBuilder builder = null;
	private String signature = "";

	/**
	 * Runs when the class loads, before any onCreate, so the native code behind GetEPSignature is
	 * in place.
	 */
	static
	{
	    System.loadLibrary("erpaojni");  //加载本地库
	}
	
	/** 创建App */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
				
		m_context = this;

		mProgressDialog = new ProgressDialog( this);
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage("请稍候...");
		
		// Must run before the m_phoneType check below; otherwise the field is still -1 and
		// m_ydChange stays 0.
		this.getPhoneType();
		GetEPSignature();
		
		if (m_phoneType == 1)
		{
			m_ydChange = 1;
		}
		
		Intent intent =new Intent(this, ErPaoShouService.class);
		startService(intent);
		
		// sdkInit posts the init call to the UI thread. The receiver registered next gets the
		// SDK's init, login, pay and exit events, and onDestroy removes it.
		sdkInit();
		
		UCGameSdk.defaultSdk().registerSDKEventReceiver(receiver) ;

		Log.d(TAG,"onCreatEnd");
	}
	
	public boolean isMainThread()
	{
		// True only when the calling thread's looper is the main looper; used only in log lines.
		return (Looper.getMainLooper() == Looper.myLooper());
	}
	
	private void sdkInit()
	{
		Log.d(TAG, "ucSdkInit   1--- isMainThread() = " + isMainThread());
		// Game id and landscape orientation go into the SDK params under the key gameParams.
		final ParamInfo gameParamInfo = new ParamInfo();
		gameParamInfo.setGameId(GameConstants.APP_GAME_ID);
		// 设置游戏屏幕方向
		gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);
		
		final SDKParams sdkParams = new SDKParams();
		sdkParams.put("gameParams", gameParamInfo);
		Log.d(TAG, "ucSdkInit   2");
		//调用初始化接口
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				try{
					Log.d(TAG, "ucSdkInit   run");
					// An AliLackActivityException is only printed; the init result comes back
					// through the receiver's init handlers.
					UCGameSdk.defaultSdk().initSdk(ErPaoShouActivity.this, sdkParams);
				}catch(AliLackActivityException e){
					e.printStackTrace();
				}
			}
		});
		Log.d(TAG, "ucSdkInit   3");
	}
	
	/**
	 * 购买商品
	 * @param id 商品id
	 * @param goodsCode 商品代码(商品代码_价格_订单号)
	 * @param type 购买类型
	 */
	public void buyGoods(final int id, final String goodsCode, final int type)
	{
		Log.d(TAG, "buyGoods--- id = " + id + "--- goodsCode = " + goodsCode + "--- type = " + type);
		// Empty or null codes return without starting a payment.
		if("".equals(goodsCode) || goodsCode == null){ 
			return;
		}else{
			m_goodsId = "" + id;
			// goodsCode must hold at least three underscore-separated parts: "gold_6_9001" gives
			// code "gold", price "6" and order id "9001"; extra parts are ignored.
			String[] codeParts = goodsCode.split("_");
			m_goodsCode = codeParts[0];
			m_goodsPrice = codeParts[1];
			m_orderId = codeParts[2];
			sdkPay();
		}

	}
	
	private void sdkPay()
	{
		Log.d(TAG, "sdkPay");
		String productName = "二战狙击商品";
		final SDKParams sdkParams = new SDKParams();
		sdkParams.put("app_name", "二战狙击");
		sdkParams.put("product_name",productName);
		// The price string from buyGoods is passed as given, with no parsing.
		sdkParams.put("order_amount", m_goodsPrice);
		sdkParams.put("attach_info", "1306010");
		//此处cpOrderId 由游戏自行维护
		sdkParams.put("cp_order_id", m_orderId);
				
		Log.d(TAG,"doPay--- isMainThread() = " + isMainThread());
		//调用充值接口
		{
			// Pay exceptions are only logged and no buySuccess call happens here; the result
			// reaches Unity only through onPaySucc or onPayFail.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					try{
						UCGameSdk.defaultSdk().pay(ErPaoShouActivity.this, sdkParams);
					}catch(Exception e){
						e.printStackTrace();
						Log.d(TAG,"charge failed --- Exception: " + e.toString() + "\n");
					}
				}
			});
		}
	}
	
	private void exitUI()
	{
		Log.d(TAG, "exitUI");
		UnityPlayer.currentActivity.runOnUiThread
		(new Runnable()
		{
			@Override
			public void run() 
			{
				try
				{
					// Confirming the SDK exit ends in onExit and then exitApp; cancelling only
					// logs in onExitCanceled. If this call throws, the app exits directly.
					UCGameSdk.defaultSdk().exit(ErPaoShouActivity.this, null);
				}
				catch(Exception e)
				{
					
					Log.d(TAG, "sdkExit  error");
					e.printStackTrace();
					exitApp();// android退出
				}
			}
		});
	}

	/** Android退出 */
	private void exitApp() 
	{
		Log.d(TAG, "exitApp");
        // finish is followed by killing this process, so nothing after exitApp runs.
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
	
	/**
	 * 购买结果通知
	 * @param type 结果(1:成功，-1:失败)
	 */
	public void buySuccess(int type)
	{
		Log.d(TAG, "buySuccess--- type = " + type);
		
		// Sends id, code and type joined by % to _MyClass.androidBuySuccess, e.g. id 3, code
		// "gold" and success give "3%gold%1".
		UnityPlayer.UnitySendMessage("_MyClass", "androidBuySuccess", m_goodsId + "%" + m_goodsCode + "%" + type);
	}
	
	/* 
	 * 将HashMap数据转换为Json数据
	 */
	public static String hashMapToJson(HashMap hashmap)
	{
		// Builds single-quoted pairs: {a=1, b=2} becomes "{'a':'1','b':'2'}", in the map's
		// iteration order. An empty map gives "{}".
		String string = "{";
		for (Iterator it = hashmap.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry e = (Map.Entry) it.next();
			string += "'" + e.getKey() + "':";
			string += "'" + e.getValue() + "',";
		}
		// 去掉最后一个逗号(空表时没有逗号)
		int lastComma = string.lastIndexOf(",");
		// After a non-empty map the last comma is the one the loop appended, so only that is cut.
		if (lastComma >= 0)
		{
			string = string.substring(0, lastComma);
		}
		string += "}"; 
		return string;
	}
	
	/**
	 * Keys are sorted in natural String order (uppercase before lowercase), "sign" and null values
	 * are skipped, and pairs are joined by &. {b=2, a=1, sign=x} gives "a=1&b=2" and an empty map
	 * gives "".
	 */
	public static String getSignData(Map<String, String> params) {
		StringBuffer content = new StringBuffer();
		// 按照key做首字母升序排列
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			// sign 不参与签名
			if ("sign".equals(key)) {
				continue;
			}
			String value = params.get(key);
			if (value == null) {
				continue;
			}
			// 拼接时，不包括最后一个&字符
			content.append((content.length() == 0 ? "" : "&") + key + "=" + value);
		}
		return content.toString();
	}
	
	/**
	 * 将文本复制到剪切板
	 * @param str
	 */
	public void copyToAndroid(final String str) 
	{
		// The clipboard write runs on the UI thread, so from another thread it happens after this
		// method returns.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
        {
			public void run()
			{
				ClipboardManager cmb = (ClipboardManager)ErPaoShouActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);  
				cmb.setText(str); 
			}
        });
    }

	/**
	 * 获取Mac地址
	 * @return
	 */
	public String getMac() 
	{
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		WifiInfo info = wifi.getConnectionInfo(); 
		return info.getMacAddress();
	}
	public String getDeviceId_2(){
		// Fallback returned when any step below throws.
		String m_szDevIdShort = "A234687BCDEF23589735";
		try{   
            final TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);  
            // Concatenating with "" turns a null into the text "null", so the hashCode calls below
            // always have a string.
            String tmDevice = "" + tm.getDeviceId();  
            String tmSerial = "" + tm.getSimSerialNumber();  
            String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);  
            // The UUID's high half is the android id hash; the low half combines the device id
            // hash shifted left 32 bits with the SIM serial hash, so the same three values always
            // give the same id.
            UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());  
            String deviceId = deviceUuid.toString();  
            m_szDevIdShort = deviceId;
        }catch(Exception e){  
            m_szDevIdShort = "A234687BCDEF23589735";  
        }
		return m_szDevIdShort;
	}
	/**
	 * 获取卡类型
	 * @return
	 */
	public String getPhoneType() 
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String iNumeric = null;
		
		// GSM phones are matched on the subscriber id, other radio types on the SIM operator. With
		// no radio, iNumeric stays null.
		if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
		{
			iNumeric = telManager.getSubscriberId();
		}
		else if(telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) 
		{     
			iNumeric=telManager.getSimOperator();
		}
		//卡类型标志，0：无卡  1：移动卡  2：联通卡  3：电信卡
		if (iNumeric != null)
		{
			// Prefixes map to the card types in the comment above. Anything unmatched, and a null
			// value, falls back to 1.
			if (iNumeric.startsWith("46000") ||
					iNumeric.startsWith("46002") ||
					iNumeric.startsWith("46007") || 
					iNumeric.startsWith("41004"))
			{
				m_phoneType = 1;
			}
			else if (iNumeric.startsWith("46001") ||
					iNumeric.startsWith("46006") )
			{
				m_phoneType = 2;
			}
			else if(iNumeric.startsWith("46003")
					|| iNumeric.startsWith("46005"))
			{
				m_phoneType = 3;
			}
			else
			{
				m_phoneType = 1;
			}
		}
		else
		{
			m_phoneType = 1;
		}

		// An absent SIM overrides any earlier result with 0.
		switch(telManager.getSimState())
		{
		case TelephonyManager.SIM_STATE_ABSENT:
			m_phoneType = 0;
			break;
		}
		
		// The result stays in m_phoneType and is also returned as text, e.g. "1".
		return m_phoneType + "";
	}
	/**
	 * 获取版本号
	 */
	public String GetPageVersion()
    {
        // Stays empty when the package lookup fails.
        String ver="";
        try
        {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            ver= info.versionName;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ver;
    }
	void SendOrderId(final String orderId,final String price,final String gameVersion,final String channel)
	{
		// Joins the four values with %, e.g. "o1", "6", "v", "c" give "o1%6%v%c".
		UnityPlayer.UnitySendMessage("_MyClass", "SendOrderId", orderId+"%"+price+"%"+gameVersion+"%"+channel);
	}
	// 弹出等待框
	private void showProgressDialog() 
	{
		// Recreates the dialog if it was cleared, and skips show when it is already visible so it
		// is not shown twice.
		if (mProgressDialog == null) 
		{
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("请稍候.....");
		}
		if (!mProgressDialog.isShowing()) 
		{
			mProgressDialog.show();
		}
	}

	// 关闭等待框
	public void dismissProgressDialog() 
	{
		// Does nothing when no dialog exists or it is already hidden.
		if (mProgressDialog != null && mProgressDialog.isShowing()) 
		{
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * 网络检查
	 * 
	 * @return true 成功 false 失败
	 */
	public boolean getNetWork()
	{
		// Uses m_context, which is set in onCreate, so this must not run before onCreate.
		ConnectivityManager cm = ((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE));
		if(cm != null)
		{
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if(info != null)
			{
				for(int i=0; i<info.length; i++)
				{
					// One connected network is enough. The method returns false when the service
					// or the list is missing, or when nothing is connected.
					if(info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 获取电话号码
	 * @return
	 */
	public String getPhoneNum() 
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if(telManager.getPhoneType()==TelephonyManager.PHONE_TYPE_GSM){ 
			telManager.getSubscriberId();
		}
		else if(telManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE) 
		{     
			telManager.getSimOperator();
		}

		String phoneString = telManager.getLine1Number();
		
		// A number starting with +86 loses those three characters; a null or empty number becomes
		// "0".
		if (phoneString != null && !"".equals(phoneString)) 
		{
			if(phoneString.startsWith("+86"))
			{
				phoneString = phoneString.substring(3,phoneString.length());
			}
		}
		else
		{
			phoneString = "0";
		}

		return phoneString;
	}
	public String getSignature()
	{
	        // Concatenates the char-string form of every signing certificate and keeps it in the
	        // cache fields; a failed lookup returns the previous value.
	        manager = getPackageManager();
	        try 
	        {
	            PackageInfo packageInfo = manager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	            signatures = packageInfo.signatures;
	        	builder = new StringBuilder();
	            for (Signature signature : signatures)
	            {
	            	builder.append(signature.toCharsString());
	            }
	            signature = builder.toString();
	        } 
	        catch (PackageManager.NameNotFoundException e) 
	        {
	            e.printStackTrace();
	        }
	        return signature;
    }
	public void recordLog()
	{
		// Deletes any earlier log file, then starts a logcat process aimed at that path without
		// waiting for it. A failure to start is only logged.
		String path = Environment.getExternalStorageDirectory().getPath();
		path += "/Logcat.txt";
		File f = new File(path);
		if (f.exists())
		{
			f.delete();
		}
		try 
		{
			Runtime.getRuntime().exec("logcat -f"+ path);
		} 
		catch (IOException e) 
		{
			Log.e("create logfile fail", "===============");
		}
	}	
	protected void onResume() 
	{
		super.onResume();
	}

	protected void onPause() 
	{
		super.onPause();
	}

	protected void onDestroy() 
	{
		// Unregisters before teardown so SDK events stop reaching this instance's handlers.
		UCGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
		super.onDestroy();
	}

	private SDKEventReceiver receiver = new SDKEventReceiver() {

	    @Subscribe(event = 15)
	    private void onExit(String data) {
	        Log.d(TAG, "onExit success");
	        // A confirmed exit ends the app.
	        exitApp();
	    }

	    @Subscribe(event = 16)
	    private void onExitCanceled(String data) {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
	    			Log.d(TAG, "onExit success");
				}
	    	});
	    }

	    @Subscribe(event = 4)
	    private void onLoginSucc(final String sid) {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
	    			// An empty sid is logged as an offline login, a non-empty one as online.
	    			if(TextUtils.isEmpty(sid)) {
	    				Log.d(TAG,"Offline login successful");
	    			} else {
	    				Log.d(TAG,"Online login successful");
	    			}
				}
	    	});
	    }

	    @Subscribe(event = 5)
	    private void onLoginFailed(String data) {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
					Log.d(TAG,"onLoginFailed");
				}
	    	});
	    }

	    @Subscribe(event = 1)
	    private void onInitSucc() {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
					Log.d(TAG,"onInitSucc");
				}
	    	});
	    }

	    @Subscribe(event = 2)
	    private void onInitFailed(final String data) {
	        runOnUiThread(new Runnable(){
				public void run() 
				{
					// A long toast tells the player that init failed.
					Toast.makeText(ErPaoShouActivity.this, "初始化失败", Toast.LENGTH_LONG).show();
					Log.d(TAG, "onInitFailed --- msg = " + data);
				}
	    	});
	    }

	    @Subscribe(event = 7)
	    private void onPaySucc(final Bundle data) {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
					Log.d(TAG, "callback data = " + data.getString("response"));  
				}
	    	});
	        data.getString("response");
	        // The bundle is marked with result "00" before it is logged. buySuccess then runs on
	        // the callback thread, not the UI thread.
	        data.putString("result", "00");

	        Log.d(TAG, "pay succ--- data = " + data);
	        buySuccess(1);
	    }

	    @Subscribe(event = 8)
	    private void onPayFail(final String data) {
	    	runOnUiThread(new Runnable(){
				public void run() 
				{
					 Log.d(TAG, "onPayFail--- data = " + data);
				}
	    	});
	    	// Failure sends type -1 for the goods stored by the latest buyGoods.
	    	buySuccess(-1);
	    }
	    
	}; 
	
}
