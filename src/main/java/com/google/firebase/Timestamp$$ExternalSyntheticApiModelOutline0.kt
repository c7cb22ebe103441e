package com.google.firebase

import android.app.AppComponentFactory
import android.app.NotificationChannel
import android.content.Intent
import android.graphics.Region
import android.view.PixelCopy
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import dalvik.system.DelegateLastClassLoader
import java.nio.file.FileSystemException

/**
 * Each member calls a platform class that exists only on newer Android releases, so these calls
 * are kept apart from the code that uses them.
 */
object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic fun m(appComponentFactory: AppComponentFactory, classLoader: ClassLoader, str: String, intent: Intent?) = appComponentFactory.instantiateActivity(classLoader, str, intent)
    @JvmStatic fun m(appComponentFactory: AppComponentFactory, classLoader: ClassLoader, str: String) = appComponentFactory.instantiateApplication(classLoader, str)
    @JvmStatic fun m(str: String, charSequence: CharSequence?, i: Int) = NotificationChannel(str, charSequence, i)
    @JvmStatic fun m() {}
    @JvmStatic fun `m$1`() {}
    @JvmStatic fun m(editorInfo: EditorInfo, strArr: Array<String>) { editorInfo.contentMimeTypes = strArr }
    /**
     * The cast is unchecked against the argument's real type, so anything that does not implement
     * the listener interface throws ClassCastException here rather than at the later callback.
     */
    @JvmStatic fun m(pixelCopy: Any) = pixelCopy as PixelCopy.OnPixelCopyFinishedListener
    @JvmStatic fun m(sparseArray: Map<Region, View>) = AccessibilityNodeInfo.TouchDelegateInfo(sparseArray)
    /**
     * The returned loader looks up classes in its own path before asking the parent, the reverse
     * of the usual parent-first order.
     */
    @JvmStatic fun m(str: String?, parentClassLoader: ClassLoader?) = DelegateLastClassLoader(str, parentClassLoader)
    @JvmStatic fun m(str: String?) = FileSystemException(str)
}
