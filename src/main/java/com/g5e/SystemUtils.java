/*
 * Static helpers: the OpenGL ES extension string, probed once through a temporary offscreen EGL
 * context; localised strings loaded lazily from properties resources; and a URI query-parameter
 * lookup. The extension string and string table stay in static fields after first use, so later
 * calls return cached results.
 */
package com.g5e;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class SystemUtils {
	private static String glExtensions;
	private static Properties strings;

	public static String getGlExtensions() {
		if (glExtensions == null) {
			final EGL10 egl = (EGL10) EGLContext.getEGL();
			final EGLDisplay display = egl
					.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			// Builds a pbuffer-capable config, a context and a 16x16 pbuffer surface only to make
			// a context current and read GL_EXTENSIONS, then unbinds and tears them down.
			if (display != EGL10.EGL_NO_DISPLAY) {
				if (egl.eglInitialize(display, new int[2])) {
					final int configAttribs[] = {
							EGL10.EGL_SURFACE_TYPE,
							EGL10.EGL_PBUFFER_BIT,
							EGL10.EGL_NONE
					};
					final int configCount[] = new int[1];
					final EGLConfig config;
					// The first call with a null array only counts matching configs; the second
					// fetches them and the first match is used.
					if (!egl.eglChooseConfig(display, configAttribs, null, 0,
							configCount)) {
						config = null;
					} else if (configCount[0] <= 0) {
						config = null;
					} else {
						final EGLConfig configs[] = new EGLConfig[configCount[0]];
						if (!egl.eglChooseConfig(display, configAttribs,
								configs, configs.length, configCount)) {
							config = null;
						} else if (configs.length == 0) {
							config = null;
						} else {
							config = configs[0];
						}
					}
					final EGLContext eglContext = egl.eglCreateContext(display,
							config, EGL10.EGL_NO_CONTEXT, null);
					if (eglContext != null
							&& eglContext != EGL10.EGL_NO_CONTEXT) {
						final int attrs[] = { EGL10.EGL_WIDTH, 16,
								EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE };
						final EGLSurface surface = egl.eglCreatePbufferSurface(
								display, config, attrs);
						if (surface != null
								&& surface != EGL10.EGL_NO_SURFACE
								&& egl.eglMakeCurrent(display, surface, surface,
										eglContext)) {
							final GL10 gl = (GL10) eglContext.getGL();
							glExtensions = gl
									.glGetString(GL10.GL_EXTENSIONS);
							egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
									EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
						}
						egl.eglDestroySurface(display, surface);
						egl.eglDestroyContext(display, eglContext);
					}
					// eglGetError clears any pending EGL error before the display is terminated.
					egl.eglGetError();
					egl.eglTerminate(display);
				}
			}
			// An empty string marks a failed probe so it is not retried; callers then get null.
			if (glExtensions == null) {
				glExtensions = "";
			}
		}
		return glExtensions.length() == 0 ? null : glExtensions;
	}

	/**
	 * Synchronized so the table loads once. strings.properties, then strings_ plus the language,
	 * then strings_ plus the full locale (e.g. strings_en then strings_en_US) load into one table,
	 * so more specific files override keys; absent files are skipped and IO errors printed.
	 */
	public synchronized static String getString(final String name) {
		if (strings == null) {
			strings = new Properties();
			try {
				InputStream stream = SystemUtils.class.getResourceAsStream("strings.properties");
				if (stream != null) {
					strings.load(new InputStreamReader(stream, "UTF-8"));
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				InputStream stream = SystemUtils.class.getResourceAsStream("strings_" + Locale.getDefault().getLanguage()
						+ ".properties");
				if (stream != null) {
					strings.load(new InputStreamReader(stream, "UTF-8"));
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				InputStream stream = SystemUtils.class.getResourceAsStream("strings_" + Locale.getDefault()
						+ ".properties");
				if (stream != null) {
					strings.load(new InputStreamReader(stream, "UTF-8"));
					stream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strings.getProperty(name);
	}

	// Decoded value of a query parameter in the given URI string, or null if absent.
	static String getQueryParameter(String origin, String parameter) {
		int query = origin.indexOf('?');
		if (query == -1)
			return null;
		String part = origin.substring(query + 1);
		// The name is percent-encoded so it matches the raw query text.
		parameter = Uri.encode(parameter, null);
		int paramLen = parameter.length();
		// The bound leaves room for the name plus one following char; a match inside another name,
		// such as b in ab=1, is skipped by resuming the search after it.
		for (int i = 0, e = part.length() - (paramLen + 1); i <= e;) {
			int start = part.indexOf(parameter, i);
			if (start == -1)
				break;
			int after = start + paramLen;
			if (after >= part.length())
				break;
			switch (part.charAt(after)) {
				case '=':
					if (start == 0 || part.charAt(start - 1) == '&') {
						int end = part.indexOf('&', after);
						return Uri.decode(part.substring(after + 1, end == -1 ? part.length() : end));
					} else {
						i = after + 1;
						continue;
					}
				default:
					i = after + 1;
					continue;
			}
		}
		return null;
	}
}
