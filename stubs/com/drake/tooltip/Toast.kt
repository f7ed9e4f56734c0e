/*
 * Stand-in for the tooltip library (com.drake.tooltip), which no registry here serves. Only the
 * member the app calls.
 */
package com.drake.tooltip

import android.content.Context
import android.widget.Toast

/** Shows message in a short Toast. */
fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
