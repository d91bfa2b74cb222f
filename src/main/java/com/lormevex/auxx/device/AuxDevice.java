/*
 * Builds MCU command frames as int arrays and broadcasts them for another component to write to
 * the UART. Each frame is 0x5A 0xA5, then a length byte, a command byte, a payload and a trailing
 * checksum. GotoHome also starts a launcher activity.
 */
package com.lormevex.auxx.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class AuxDevice {	
	public static final String SERIAL_MCU_ACTION = "com.lormevex.device.McuWriteUart";
	public static final String SERIAL_MCU_DATA	 = "McuWriteData";
	private Context m_context = null;
	
	public AuxDevice(Context context)
	{
		m_context = context;
	}
	
	public void SendDataToBroadCast(int[] value){

		if(m_context != null)
		{			
			Intent mIntent = new Intent();
			mIntent.setAction(SERIAL_MCU_ACTION);
			mIntent.putExtra(SERIAL_MCU_DATA, value);	
			// Nothing is sent when the context is null.
			m_context.sendBroadcast(mIntent);
		}
		
	}
	
	public void EnterAux(){
		int Data[] = new int[7];
		Data[0] = 0x5A;
		Data[1] = 0xA5;
		Data[2] = 4;			
		Data[3] = 6;
		Data[4] = 11;
		Data[5] = 11;
		// last byte is the checksum
		Data[6] = (0 - Data[2] - Data[3] -Data[4] - Data[5]);
		SendDataToBroadCast(Data);
	}
	
	public void GotoHome(){
		int Data[] = new int[8];
		Data[0] = 0x5A;
		Data[1] = 0xA5;
		Data[2] = 5;			
		Data[3] = 3;
		// Data[4] and Data[5] stay 0; the checksum is 0-5-3-0-0-1 = -9.
		Data[6] = 1;
		// last byte is the checksum
		Data[7] = (0 - Data[2] - Data[3] -Data[4] - Data[5] - Data[6]);
		SendDataToBroadCast(Data);
		
		ComponentName mComponentName = new ComponentName("com.gtp.nextlauncher.os","com.gtp.nextlauncher.LauncherActivity");
		Intent mIntent = new Intent(Intent.ACTION_MAIN);
		mIntent.setComponent(mComponentName);
		// m_context is used without a null check here, unlike in SendDataToBroadCast.
		m_context.startActivity(mIntent);
	}
	

	
}
