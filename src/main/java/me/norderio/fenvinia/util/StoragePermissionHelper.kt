/*
 * Checks and obtains write access to shared storage, switching on Android 11 (API level R). From R
 * on, only the all-files-access special permission matters: the user grants it on a system
 * settings screen, and no runtime permissions need to be requested. Below R, the runtime
 * external-storage permissions are checked instead, and the settings helper does nothing. Callers
 * can use the version check to choose between opening settings and requesting the list of missing
 * runtime permissions.
 */
package me.norderio.fenvinia.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat
import io.sentry.android.core.SentryLogcatAdapter

object StoragePermissionHelper {
    private const val TAG = "StoragePermissionHelper"
    
    fun hasStoragePermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    fun openManageStorageSettings(activity: Activity) {
        // On versions below R, this returns without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The package URI opens this app's own page. If starting it throws, the catch
                // opens the general all-files-access list, where the user must find the app.
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }
                activity.startActivity(intent)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to open storage settings", e)
                // Fallback to generic settings
                val intent = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
                activity.startActivity(intent)
            }
        }
    }
    
    fun getRequiredPermissions(context: Context): List<String> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                // Android 11+ relies on all-files access instead of runtime permissions
                emptyList()
            }
            else -> {
                // Collects only the permissions that are not yet granted, write before read. If
                // both are already granted, the result is an empty list.
                val permissions = mutableListOf<String>()
                
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
                
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                
                permissions
            }
        }
    }
    
    /**
     * Depends only on the OS version, not on whether access has been granted. Use
     * hasStoragePermission to check that.
     */
    fun needsManageStoragePermission(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
    }
}
