/*
 * Saves SharedPreferences edits through Editor.apply when the runtime has it, and otherwise
 * through commit. The method is looked up once by reflection when the class loads. A failed
 * reflective call also falls back to commit.
 */
package com.solvalor.plyr.mp3.black.extras;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SharedPreferencesCompat {
    private static final Method applyMethod = lookupApplyMethod();

    private static Method lookupApplyMethod() {
        Method method = null;
        try {
            method = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException ignored) {
        }
        return method;
    }

    /**
     * Commits synchronously when apply() is unavailable
     *
     * @param editor Editor
     */
    public static void apply(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;

            } catch (InvocationTargetException ignored) {
                // fall through
            } catch (IllegalAccessException ignored) {
                // fall through
            }
        }
        // Reached when apply is missing or its invocation threw; commit writes synchronously.
        editor.commit();
    }
}
