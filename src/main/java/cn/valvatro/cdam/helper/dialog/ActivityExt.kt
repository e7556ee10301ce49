/*
 * Extension on Activity that passes a number to the dialer through ACTION_DIAL, which needs no
 * call permission.
 */
package cn.valvatro.cdam.helper.dialog

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens the dialer with the number filled in; the user places the call.
 */
fun Activity.tel(number: String) {
    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
}
