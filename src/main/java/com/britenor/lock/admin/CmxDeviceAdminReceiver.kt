/*
 * Device admin receiver with helpers that build its component name, report whether it is an active
 * admin, and remove it as admin, each looking up the DevicePolicyManager service and stopping
 * quietly if it is unavailable.
 */
package com.britenor.lock.admin

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context

/**
 * Administrador de dispositivo do CMX.
 */
class CmxDeviceAdminReceiver : DeviceAdminReceiver() {

    companion object {
        fun component(context: Context): ComponentName =
            ComponentName(context.applicationContext, CmxDeviceAdminReceiver::class.java)

        fun isActive(context: Context): Boolean {
            // A missing policy service counts as inactive.
            val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
            return dpm.isAdminActive(component(context))
        }

        /** Desativa em nome do próprio app. */
        fun deactivate(context: Context) {
            val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return
            // Runs with no check that the admin is active.
            dpm.removeActiveAdmin(component(context))
        }
    }
}
