@file:JvmName("PermissionManagerKt")

package com.obnerio.magiccircle.utilities

/**
 * Distinct codes let the activity tell the permission result from the overlay-settings result.
 */
const val PERMISSION_REQUEST_CODE = 2222
const val OVERLAY_REQUEST_CODE = 1001
