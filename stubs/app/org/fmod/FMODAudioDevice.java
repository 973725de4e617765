package org.fmod;

/**
 * Stand-in for FMOD's Android audio device (the FMOD library is not here): a() starts it, b() stops it.
 */
public class FMODAudioDevice {
	private boolean m_IsRunning;

	public void a() {
		m_IsRunning = true;
	}

	public void b() {
		m_IsRunning = false;
	}
}
