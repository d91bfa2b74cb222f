/*
 * Drives an aux-input screen that talks to a vehicle MCU along two paths. Outgoing mode commands
 * go through AuxDevice as broadcasts, while on-screen key presses are written straight to a native
 * serial port as text lines. Incoming MCU frames arrive as int-array broadcasts, and the value at
 * index 3 picks the handling. That handling can show or cancel a warning dialog, or finish the
 * screen. The order matters: onCreate opens the port and registers both receivers, onStop cancels
 * the dialog, unregisters and finishes, and onDestroy closes the port.
 */
package com.lormevex.auxx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.serial.android.serialnative;
import com.lormevex.auxx.device.AuxDevice;

public class CarAuxActivity extends Activity implements View.OnClickListener{
	private AuxDevice m_pAux = null;
	/**
	 * Handles status frames: it toggles the warning dialog or finishes the activity.
	 */
	private AuxReceiver m_pAuxReceiver = new AuxReceiver();
	
	private AlertDialog mBrakeDialog = null;
	
	private Button button_home ;
	
	private Button button_menu;
	private Button button_mod;
	private Button button_enter;
	private Button button_up;
	private Button button_down;
	/**
	 * Native serial handle; m_serialFd is opened in onCreate and must stay valid until onDestroy
	 * closes it.
	 */
	private serialnative m_pSerial = null;
	private int m_serialFd;
	
	
	String buttonString = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		button_home = findViewById(R.id.home);
		button_home.setOnClickListener(this);
		
		button_menu = findViewById(R.id.button_menu);
		button_mod = findViewById(R.id.button_mod);
		button_enter = findViewById(R.id.button_enter);
		button_up = findViewById(R.id.button_up);
		button_down = findViewById(R.id.button_down);
		
		button_menu.setOnClickListener(this);
		button_mod.setOnClickListener(this);
		button_enter.setOnClickListener(this);
		button_up.setOnClickListener(this);
		button_down.setOnClickListener(this);
		
		
		// Both receivers read the same "McuReadData" int array but listen on different actions, so
		// each switch only ever sees its own stream.
		registerReceiver(m_pAuxReceiver, new IntentFilter("com.lormevex.device.McuReadUartToDeviceStatus"));
		registerReceiver(lockReceiver, new IntentFilter("com.lormevex.device.McuReadUart"));
		m_pAux = new AuxDevice(this);
		initDialog();
		m_pSerial = new serialnative();
		m_serialFd = m_pSerial.jni_serial_open(0);
		// Configured as 115200 baud, 8 data bits, no parity, one stop bit; sendButton relies on
		// this setup.
		m_pSerial.jni_serial_setup(m_serialFd, 115200, 8, 'N', 1);
	}

	public void onPause() {
		super.onPause();
	}
	public void onResume(){
		super.onResume();
		// Re-sends the enter-aux frame on every resume, not just on first creation.
		m_pAux.EnterAux();
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        int orientation = this.getResources().getConfiguration().orientation;
        if(orientation != Configuration.ORIENTATION_LANDSCAPE){
        }
	}
	
	public void onStop(){
		super.onStop();
		// The dialog is cancelled before finish() so it is not left attached to a finishing
		// window.
		showAux();
		
		// unregisterReceiver throws if a receiver is not registered, so a failure here is caught
		// rather than crashing the stop.
		try{
			unregisterReceiver(m_pAuxReceiver);
			unregisterReceiver(lockReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
		finish();
	}
	
	public void onDestroy(){
		super.onDestroy();
		m_pSerial.jni_serial_close(m_serialFd);
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
		}
	};
	
	/**
	 * Always returns true, so every key is consumed; only Back triggers an action.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			GotoHome();
        }
        return true;
    }
	
	
	public void GotoHome(){
		// Sends the home frame and starts the launcher before this activity finishes.
		m_pAux.GotoHome();
		showAux();
		finish();
		
	}
	
	public void initDialog(){
		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.breakdialog, findViewById(R.id.breaklayout));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.WARN);
		builder.setView(v);
	
		mBrakeDialog = builder.create();
		// Back pressed while the dialog is showing also leaves aux; returning false lets the
		// dialog handle the key as well.
		mBrakeDialog.setOnKeyListener(dialogKeyListener);
	}
	
	
	public void showBrakeDialog(){

		if(mBrakeDialog != null){
			if(mBrakeDialog.isShowing() == false){
				mBrakeDialog.show();
			}
		}
	}
	
	public void showAux(){
		
		if(mBrakeDialog != null){
			if(mBrakeDialog.isShowing() == true){
				mBrakeDialog.cancel();
			}
		}
	}
	

	public class AuxReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			int[] data = intent.getIntArrayExtra("McuReadData");
			if(data == null || data.length < 4){
				return;
			}
			
			switch(data[3]){
				
				case 240:
				{
					// The source byte at index 4 is optional; a frame of length 4 is ignored. A
					// value of 0 hides the dialog, and any other value shows it.
					if(data.length < 5){
						break;
					}
					int source = data[4];
					if(source == 0){
						 showAux();
					}else{
						showBrakeDialog();
					}
					break;	
				}
				case 135:
				{
					if(data.length > 4 && data[4] != 0x01){
						// Finishes only when bytes 4 and 5 both equal 0x98; an index-4 value of
						// 0x01 skips the check entirely.
						if(data[4] == 0x98 && data.length > 5 && data[5] == 0x98){
							finish();							
						}
					}
					break;
				}
			
			}
		}
		
	}
	
	private DialogInterface.OnKeyListener dialogKeyListener = new DialogInterface.OnKeyListener(){
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				GotoHome();
			}
			return false;
		}
		
	};
	
	
	private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent){

			int[] data = intent.getIntArrayExtra("McuReadData");
			if(data == null || data.length < 4){
				return;
			}

			switch(data[3]){

				case 139:
				{
					// Needs at least 11 values; when index 10 is 0, finish is delayed by 500 ms on
					// the main thread.
					if(data.length > 10 && data[10] == 0)
					{
						new Handler().postDelayed(new Runnable() {
							public void run() {
								finish();
							}
						}, 500);
					}
					break;
				}

			}

		}
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.home:{
			GotoHome();
			break;
		}
		case R.id.button_menu:{
			buttonString = "menu";
			sendButton(buttonString);
			break;
		}
		case R.id.button_mod:{
			buttonString = "mod";
			sendButton(buttonString);
			break;
		}
		case R.id.button_enter:{
			buttonString = "enter";
			sendButton(buttonString);
			// Enter is disabled for 3000 ms so repeated taps within that window send nothing.
			button_enter.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				public void run() {
					button_enter.setEnabled(true);
				}
			}, 3000);
			break;
		}
		case R.id.button_up:{
			buttonString = "up";
			sendButton(buttonString);
			break;
		}
		case R.id.button_down:{
			buttonString = "down";
			sendButton(buttonString);
			break;
		}
		}
	}
	
	private void sendButton(String string){
		// writes a CR LF, then the key name terminated by CR LF
		int length = string.getBytes().length;
		// For "menu", four bytes plus CR LF give a 6-byte array {'m','e','n','u',0x0d,0x0a}.
		byte[] data = new byte[length+2];
		for(int i=0;i<length;i++){
			data[i] = string.getBytes()[i];
		}
		data[data.length-2]=0x0d;
		data[data.length-1]=0x0a;
		
		// A bare CR LF is written first, so each key name arrives on a fresh line.
		m_pSerial.jni_serial_write(m_serialFd, new byte[]{0x0d,0x0a}, 2);
		m_pSerial.jni_serial_write(m_serialFd, data, data.length);
	}
	
}
