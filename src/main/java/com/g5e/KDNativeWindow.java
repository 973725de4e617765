package com.g5e;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

/**
 * Surface view that forwards surface, input and focus events to native code.
 */
public class KDNativeWindow extends SurfaceView implements SurfaceHolder.Callback
{
	//#################################################################################################################
	// #region Public
	//

	//=================================================================================================================
	/**
	 * Constructor.
	 * @param a_Context		Activity context; must be derived from {@link KDActivity}.
	 * @param a_NativeHandle Handle of the native window.
	 */
	public KDNativeWindow(Context a_Context, int a_NativeHandle)
	{
		super(a_Context);
		setFocusableInTouchMode(true);
		m_NativeHandle = a_NativeHandle;
		// Runs on the thread that constructs the view, so keyboard results update
		// m_IsKeyboardShown on that thread.
		m_KeyboardResultReceiver = new ResultReceiver(new Handler()) {
			@Override
			protected void onReceiveResult(int a_ResultCode, Bundle a_ResultData) {
				// Only the two hidden results mean hidden; any other result, including an unchanged shown
				// keyboard, counts as shown.
				if(a_ResultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || a_ResultCode == InputMethodManager.RESULT_HIDDEN)
					m_IsKeyboardShown = false;
				else
					m_IsKeyboardShown = true;
				// The flag is cleared before re-requesting, so the hide and show below run at most
				// once per focus regain.
				if(m_IsKeyboardShown && m_DoHTCKeyboardWorkaround) {
					m_DoHTCKeyboardWorkaround = false;
					// Re-request the keyboard once after focus was regained on HTC boards
					showKeyboard(false);
					showKeyboard(true);
				}
			}
		};
		SurfaceHolder surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// The format and type must be set before the surface is created; the native side receives
		// a 16-bit RGB surface.
		surfaceHolder.setFormat(PixelFormat.RGB_565);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
	}

	//=================================================================================================================
	/**
	 * Called to release all associated resources.
	 */
	public void destroy()
	{
		// Only a realized window owns the activity's content view, so an unrealized one leaves the
		// activity untouched.
		if(m_IsRealized) {
			Activity activity = (Activity)getContext();
			try {
				// Failures while detaching are ignored so that destroy always reaches the handle
				// reset below.
				activity.setContentView(null);
			} catch (Throwable e) {
			}
			m_IsRealized = false;
		}
		// A zero handle is passed to native calls made after destroy, for example from late
		// surface or input callbacks.
		m_NativeHandle = 0;
	}

	//=================================================================================================================
	/**
	 * Returns the associated {@link KDActivity}'s {@link AbsoluteLayout}.
	 * @return the {@link AbsoluteLayout}.
	 */
	public AbsoluteLayout getAbsoluteLayout()
	{
		return ((KDActivity)getContext()).getAbsoluteLayout();
	}

	//=================================================================================================================
	/**
	 * Query whether the soft keyboard is shown.
	 * @return true if soft keyboard is shown, false otherwise.
	 */
	public boolean isKeyboardShown()
	{
		return m_IsKeyboardShown;
	}

	//=================================================================================================================
	@Override
	public InputConnection onCreateInputConnection(EditorInfo a_OutAttrs)
	{
		// No extract UI keeps the keyboard from covering the surface with a full-screen text
		// editor in landscape.
		a_OutAttrs.actionId = EditorInfo.IME_ACTION_DONE;
		a_OutAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		// Use custom InputConnection to receive all keypresses.
		return new DeleteKeyConnection(this, this, false);
	}

	//=================================================================================================================
	/**
	 * Notify a native code about application exit.
	 */
	public void onDestroy()
	{
		kdHandleCloseNative(m_NativeHandle);
	}

	//=================================================================================================================
	public void onFocusChanged(boolean a_HasWindowFocus)
	{
		// Only the gain of focus arms the workaround; losing focus never clears it.
		if(a_HasWindowFocus && (Build.BOARD.equals("mecha") || Build.BOARD.equals("supersonic")))		// HTC boards
			m_DoHTCKeyboardWorkaround = true;
		kdHandleFocusChangeNative(m_NativeHandle, a_HasWindowFocus);
	}

	//=================================================================================================================
	@Override
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_KeyEvent)
	{
		// The raw key goes to native code first; its result is returned, whatever character is
		// sent afterwards.
		boolean handled = kdHandleKeyEventNative(m_NativeHandle, a_KeyEvent.getAction(), a_KeyEvent.getKeyCode());

		switch (a_KeyEvent.getKeyCode()) {
		case KeyEvent.KEYCODE_ENTER:
			// Enter is sent as CR followed by LF.
			sendCharEvent(13);
			// Enter produces two character events, so native text handling sees 13 and then 10.
			sendCharEvent(10);
			break;
		case KeyEvent.KEYCODE_DEL:
			sendCharEvent(8);
			break;
		default:
			// Keys that map to no character, such as arrows, give 0 and send no character event.
			int unicodeChar = a_KeyEvent.getUnicodeChar();
			if (unicodeChar != 0)
				sendCharEvent(unicodeChar);
		}
		return handled;
	}

	//=================================================================================================================
	@Override
	public boolean onKeyMultiple(int a_KeyCode, int a_RepeatCount, KeyEvent a_KeyEvent)
	{
		// Only KEYCODE_UNKNOWN carries a character string; repeated ordinary keys are ignored here
		// and reported as unhandled.
		if(a_KeyCode == KeyEvent.KEYCODE_UNKNOWN) {
				String s = a_KeyEvent.getCharacters();
				for (int i=0; i<s.length(); i++)
					 sendCharEvent(s.charAt(i));
				}
		return false;
	}

	//=================================================================================================================
	@Override
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_KeyEvent)
	{
		return kdHandleKeyEventNative(m_NativeHandle, a_KeyEvent.getAction(), a_KeyEvent.getKeyCode());
	}

	//=================================================================================================================
	@Override
	protected void onMeasure(int a_WidthMeasureSpec, int a_HeightMeasureSpec)
	{
		// Get default dimensions
		int w = getDefaultSize(m_NativeWidth, a_WidthMeasureSpec);
		// With no native size yet, both dimensions are 0 and the default size from the measure
		// spec is kept.
		int h = getDefaultSize(m_NativeHeight, a_HeightMeasureSpec);

		// Adjust measurements to fit the view dimensions without breaking proportion
		if(m_NativeWidth > 0 && m_NativeHeight > 0) {
			// The smaller ratio fits the buffer inside the view, e.g. 480x320 into 800x480 gives
			// min(1.667, 1.5) = 1.5, so 720x480.
			float scale = Math.min(((float)w)/m_NativeWidth, ((float)h)/m_NativeHeight);

			// Upscales under 10% are dropped, e.g. scale 1.05 keeps the native size and leaves
			// margins.
			if(scale > 1.0f && scale < 1.1f)
				scale = 1.0f;		// ignore scaling caused by small changes in aspect ratio (with non-standard resolutions we may keep some margins)
			w = (int)(m_NativeWidth*scale);
			h = (int)(m_NativeHeight*scale);
		}

		// Set measured dimensions
		setMeasuredDimension(w, h);
	}

	//=================================================================================================================
	@Override
	public boolean onTouchEvent(MotionEvent a_MotionEvent)
	{
		int i;
		int iend;
		// A move reports every pointer; other actions report only the pointer whose index is
		// encoded in the action.
		if(a_MotionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			i = 0;
			iend = a_MotionEvent.getPointerCount();
		} else {
			// Index, not id, is extracted; the id passed to native code comes from getPointerId.
			i = (a_MotionEvent.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
			iend = i+1;
		}

		for(; i < iend; i++) {

			// For non-standard resolutions scale motion event coordinates to fit KD resolution
			float x = a_MotionEvent.getX(i);
			float y = a_MotionEvent.getY(i);
			if(m_NativeWidth > 0 && m_NativeHeight > 0) {
				// View coordinates are mapped back to buffer pixels, e.g. x 360 in a 720-wide view
				// of a 480 buffer becomes 240.
				x *= (float)m_NativeWidth/getWidth();
				y *= (float)m_NativeHeight/getHeight();
			}

			// The whole action value, including the pointer index bits, is passed unchanged; the
			// first refusal stops the loop and reports the event unhandled.
			if(kdHandlePointerEventNative(m_NativeHandle, a_MotionEvent.getPointerId(i), a_MotionEvent.getAction(), x, y) == false)
				return false;
		}
		return true;
	}

	//=================================================================================================================
	/**
	 * Request a @c Surface for this window, which is used to render buffered content to the window display.
	 * @return the @c Surface for this window, or @c null if the surface is not yet created or has been destroyed.
	 */
	public Surface realize()
	{
		// The view is attached once; repeat calls only return the current surface, which may still
		// be null until surfaceCreated.
		if(!m_IsRealized) {
			((Activity)getContext()).setContentView(this,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			requestFocus();
			m_IsRealized = true;
		}
		return m_Surface;
	}

	//=================================================================================================================
	// Forwards a character to native code.
	public boolean sendCharEvent(int a_KDKeyCode)
	{
		return kdHandleCharEventNative(m_NativeHandle, a_KDKeyCode);
	}

	//=================================================================================================================
	/**
	 * Set the size of the window buffer.
	 * @param a_Width width of the window, in pixels.
	 * @param a_Height height of the window, in pixels.
	 * @return true if new size was already set, false if surface is waiting to be recreated.
	 */
	public boolean setSize(int a_Width, int a_Height)
	{
		// Returns true when the size already matches; otherwise the new size is applied through
		// surfaceChanged later.
		if(a_Width == m_NativeWidth && a_Height == m_NativeHeight)
			return true;
		getHolder().setFixedSize(a_Width, a_Height);
		return false;
	}

	//=================================================================================================================
	public void showKeyboard(boolean a_Show)
	{
		// Every request reports back through m_KeyboardResultReceiver, which keeps
		// m_IsKeyboardShown current.
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(a_Show)
			imm.showSoftInput(this, 0, m_KeyboardResultReceiver);
		else
			imm.hideSoftInputFromWindow(getWindowToken(), 0, m_KeyboardResultReceiver);
	}

	//=================================================================================================================
	@Override
	public void surfaceChanged(SurfaceHolder a_SurfaceHolder, int a_Format, int a_Width, int a_Height)
	{
		m_NativeWidth = a_Width;
		m_NativeHeight = a_Height;
		// Remeasuring applies the new buffer size to the aspect fit in onMeasure.
		requestLayout();
	}

	//=================================================================================================================
	@Override
	public void surfaceCreated(SurfaceHolder a_SurfaceHolder)
	{
		m_Surface = a_SurfaceHolder.getSurface();
		kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
	}

	//=================================================================================================================
	@Override
	public void surfaceDestroyed(SurfaceHolder a_SurfaceHolder)
	{
		m_Surface = null;
		// A null surface tells native code to stop rendering before the surface goes away.
		kdHandleSurfaceReadyNative(m_NativeHandle, m_Surface);
	}

	// #endregion
	//#################################################################################################################

	//#################################################################################################################
	// #region Private
	//

	//=================================================================================================================
	// Native method declarations.
	static native boolean kdHandleCharEventNative(int a_NativeHandle, int a_KDKeyCode);
	static native void kdHandleCloseNative(int a_NativeHandle);
	static native void kdHandleFocusChangeNative(int a_NativeHandle, boolean a_HasWindowFocus);
	static native boolean kdHandleKeyEventNative(int a_NativeHandle, int a_Action, int a_KDKeyCode);
	static native boolean kdHandlePointerEventNative(int a_NativeHandle, int a_Pointer, int a_Action, float a_X, float a_Y);
	static native void kdHandleSurfaceReadyNative(int a_NativeHandle, Surface a_Surface);

	/**
	 * Cleared by the result receiver after one re-request.
	 */
	protected boolean m_DoHTCKeyboardWorkaround;	// set on focus regain on HTC boards; the keyboard is re-requested once when it is next shown
	protected boolean m_IsKeyboardShown;
	protected boolean m_IsRealized;
	protected int m_NativeHandle;
	protected int m_NativeWidth;
	protected int m_NativeHeight;
	protected Surface m_Surface;
	protected ResultReceiver m_KeyboardResultReceiver;

	// #endregion
	//#################################################################################################################
}
