/*
 * Resolves Editor.apply once, into a static field during class initialization, and applyEditor
 * calls it through reflection; a null field marks the method as absent.
 */
package com.gartebex.music.mp3player;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Applies editor changes with apply() when it exists, otherwise with commit().
 */
public class SharedPreferencesCompat {
	private static final Method applyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		try {
			final Class<?> cls = SharedPreferences.Editor.class;
			return cls.getMethod("apply");
		}
		catch (final NoSuchMethodException unused) {
			// fall through
		}
		return null;
	}

	public static void applyEditor(final SharedPreferences.Editor editor) {
		if (applyMethod != null) {
			try {
				applyMethod.invoke(editor);
				return;
			}
			catch (final InvocationTargetException unused) {
			}
			catch (final IllegalAccessException unused) {
			}
		}
		// Reached when apply is absent or its reflective call throws; commit writes the changes
		// synchronously.
		editor.commit();
	}

}
