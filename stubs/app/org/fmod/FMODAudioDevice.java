package org.fmod;

/**
 * Stand-in for FMOD's Android audio device (the FMOD library is not here): start() and stop().
 */
public class FMODAudioDevice {
	private boolean m_IsRunning;

	/**
	 * Only sets a flag; FMOD's device starts audio output.
	 */
	public void start() {
		m_IsRunning = true;
	}

	public void stop() {
		m_IsRunning = false;
	}
}
