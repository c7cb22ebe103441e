/*
 * Gathers static one-line helpers, each forwarding its arguments to a single Android or Java
 * platform call. They instantiate activities or applications through an AppComponentFactory, build
 * a NotificationChannel, TouchDelegateInfo, DelegateLastClassLoader or FileSystemException, set
 * EditorInfo content MIME types, or cast to a PixelCopy listener. They share no state and need no
 * call order; overloads are told apart only by their parameter lists.
 */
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

object `Timestamp$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic fun m(appComponentFactory: AppComponentFactory, classLoader: ClassLoader, className: String, intent: Intent?) = appComponentFactory.instantiateActivity(classLoader, className, intent)
    @JvmStatic fun m(appComponentFactory: AppComponentFactory, classLoader: ClassLoader, className: String) = appComponentFactory.instantiateApplication(classLoader, className)
    @JvmStatic fun m(id: String, name: CharSequence?, importance: Int) = NotificationChannel(id, name, importance)
    @JvmStatic fun m() {}
    @JvmStatic fun `m$1`() {}
    /**
     * Assigning the array replaces any MIME types already set on editorInfo rather than adding to
     * them.
     */
    @JvmStatic fun m(editorInfo: EditorInfo, mimeTypes: Array<String>) { editorInfo.contentMimeTypes = mimeTypes }
    /**
     * The cast throws ClassCastException when listener does not implement
     * OnPixelCopyFinishedListener.
     */
    @JvmStatic fun m(listener: Any) = listener as PixelCopy.OnPixelCopyFinishedListener
    @JvmStatic fun m(targetMap: Map<Region, View>) = AccessibilityNodeInfo.TouchDelegateInfo(targetMap)
    @JvmStatic fun m(dexPath: String?, parentClassLoader: ClassLoader?) = DelegateLastClassLoader(dexPath, parentClassLoader)
    @JvmStatic fun m(file: String?) = FileSystemException(file)
}
