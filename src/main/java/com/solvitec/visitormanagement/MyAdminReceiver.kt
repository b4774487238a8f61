package com.solvitec.visitormanagement

import android.app.admin.DeviceAdminReceiver

/**
 * Device-admin component. NewHomeActivity names it when it whitelists this package for lock task
 * mode as device owner; no admin callbacks are overridden.
 */
class MyAdminReceiver : DeviceAdminReceiver()
