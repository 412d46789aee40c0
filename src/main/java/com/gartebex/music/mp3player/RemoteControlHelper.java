/*
 * Looks up AudioManager's remote-control registration method by reflection once, when the class
 * loads, using the client class that RemoteControlClientWrapper loads. The static block sets
 * supported only when both the register and unregister lookups succeed. registerClient then does
 * nothing unless supported is set, and it logs any failure of the reflective call.
 */
package com.gartebex.music.mp3player;

import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Method;

public class RemoteControlHelper {
	private static boolean supported = false;
	private static Method registerMethod;

	static {
		try {
			final Class<? extends AudioManager> audioMgrClass = AudioManager.class;
			final Class<?> clientClass = RemoteControlClientWrapper.loadClientClass(RemoteControlHelper.class.getClassLoader());
			registerMethod = audioMgrClass.getMethod("registerRemoteControlClient", clientClass);
			final Method unregisterMethod = audioMgrClass.getMethod("unregisterRemoteControlClient", clientClass);
			// Reached only after both lookups succeed; any of the caught exceptions leaves
			// supported false, so registerClient returns at once.
			supported = true;
		}
		catch (ClassNotFoundException e) {
		}
		catch (NoSuchMethodException e) {
		}
		catch (IllegalArgumentException e) {
		}
		catch (SecurityException e) {
		}
	}

	public static void registerClient(final AudioManager audio,
			final RemoteControlClientWrapper client) {
		if (!supported) {
			return;
		}
		try {
			// getClient() supplies the wrapped client object whose type matched the resolved
			// parameter class.
			registerMethod.invoke(audio, client.getClient());
		}
		catch (final Exception e) {
			Log.e("RemoteControlHelper", e.getMessage(), e);
		}
	}
}
