/*
 * A screen with no layout that only relays a permission request and then finishes.
 */
package cn.valvatro.cdam.feature.push.xiaomi

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.ActivityCompat

/**
 * Asks for the permissions the push SDK needs (extra "permissions") and closes once answered.
 */
class MiPushPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val permissions = intent.getStringArrayExtra("permissions")
        if (permissions.isNullOrEmpty()) {
            finish()
        } else if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // It finishes whether permissions were granted or denied; the results are not read here.
        finish()
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1
    }
}
