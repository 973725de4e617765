/*
 * Starts an FMOD audio device once the native activity is created, and stops and drops it before
 * the activity's own teardown runs.
 */
package com.g5e;

import android.os.Bundle;

import org.fmod.FMODAudioDevice;

public class MainActivity extends KDNativeActivity 
{
	private FMODAudioDevice m_AudioDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// Load the FMOD library before the native activity starts.
		System.loadLibrary("fmodex");

		super.onCreate(savedInstanceState);
		
		m_AudioDevice = new FMODAudioDevice();
		m_AudioDevice.start();
	}

	@Override
	protected void onDestroy() 
	{
		// The device is stopped before super.onDestroy runs.
		m_AudioDevice.stop();
		m_AudioDevice = null;

		super.onDestroy();
	}
}
