/*
 * Runs the activity through create, start and resume, then prints the text of each Button found in
 * the window's view tree and every array sent on McuWriteUart. It asserts nothing, so it fails
 * only if startup throws.
 */
package com.lormevex.auxx.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app as Android would (create, start, resume), then prints its buttons and the frames it sent to the MCU.
@RunWith(RobolectricTestRunner.class)
public class CarAuxLauncher {
	@Test
	public void launch(){
		CarAuxActivity activity = Robolectric.buildActivity(CarAuxActivity.class).setup().get();
		printButtons(activity.getWindow().getDecorView());
		for(Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()){
			if("com.lormevex.device.McuWriteUart".equals(intent.getAction())){
				System.out.println("MCU frame: " + Arrays.toString(intent.getIntArrayExtra("McuWriteData")));
			}
		}
	}

	/**
	 * Walks depth first in child order. Buttons are printed and not searched further, and views
	 * that are neither Buttons nor groups are skipped.
	 */
	private void printButtons(View view){
		if(view instanceof Button){
			System.out.println("Button: " + ((Button)view).getText());
		}else if(view instanceof ViewGroup){
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++){
				printButtons(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
