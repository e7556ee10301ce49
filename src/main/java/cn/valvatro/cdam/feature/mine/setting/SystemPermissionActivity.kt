/*
 * Shows whether the camera and storage-read permissions are granted, and sends the user to the
 * system app settings to change them. The status text is refreshed in onResume rather than
 * onCreate, so coming back from the settings screen shows any change made there.
 */
package cn.valvatro.cdam.feature.mine.setting

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import cn.valvatro.cdam.R
import cn.valvatro.cdam.base.BaseActivity
import cn.valvatro.cdam.util.AppSettingsHelper
import kotlinx.android.synthetic.main.activity_system_setting.*

/**
 * ================================================
 * 描    述：系统权限页面
 * ================================================
 */
class SystemPermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_setting)
        initToolbar(true)

        // The page never requests a permission itself. Both rows only open the app settings page,
        // and onResume then updates their text.
        camera_permission.setOnClickListener{
            goPermissionSetting()
        }

        album_permission.setOnClickListener{
            goPermissionSetting()
        }
    }

    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    private fun goPermissionSetting(){
        AppSettingsHelper.openAppSettings(this)
    }

    // Each row's right-hand text is set to the allow or deny string, so it always reflects the
    // grant state at the moment of the check.
    private fun checkPermissions(){
        // The album row is tied to READ_EXTERNAL_STORAGE; the camera row below is tied to CAMERA.
        if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                )!= PackageManager.PERMISSION_GRANTED){
            album_permission.rightTextView.text = getString(R.string.setting_access_deny)
        }else{
            album_permission.rightTextView.text = getString(R.string.setting_access_allow)
        }
        if (ActivityCompat.checkSelfPermission(
                        applicationContext,
                        Manifest.permission.CAMERA
                )!= PackageManager.PERMISSION_GRANTED){
            camera_permission.rightTextView.text = getString(R.string.setting_access_deny)
        }else{
            camera_permission.rightTextView.text = getString(R.string.setting_access_allow)
        }
    }
}
