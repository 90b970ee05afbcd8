/*
 * Returns the app's own version name, or an empty string when the package has none.
 */
package util

import android.content.Context

object CommonUtils {

    fun getPackageVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
