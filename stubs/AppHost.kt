// Stand-in for the phone: starts MainActivity under Robolectric and prints its screen. As the phone's
// user would, it sets ANDROID_ID, presses the main button and grants the VPN consent.
// Start: mvn -B test -Dtest=AppHost
package net.lanridex.connect

import android.app.Activity
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class AppHost {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val activity = rule.activity
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        show("started")
        rule.onNodeWithText("اتصال").performClick()
        shadowOf(activity).nextStartedActivityForResult?.let { shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null) }
        rule.waitUntil(30_000) { rule.onAllNodesWithText("جارٍ الاتصال...").fetchSemanticsNodes().isEmpty() }
        show("main button pressed, toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun show(step: String) = println("--- $step\n" + rule.onRoot().printToString())
}
