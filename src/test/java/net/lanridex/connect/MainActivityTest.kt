/*
 * Checks the composed screen through the activity rule. It reaches the activity's own
 * MainViewModel through ViewModelProvider so tests can push state straight into it.
 */
package net.lanridex.connect

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so it reads from the current activity; after recreate that is a new
     * activity, but it shares the retained model.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    @Test
    fun startShowsSelectedServerStateAndMainButton() {
        rule.onNodeWithText("ألمانيا").assertIsDisplayed()
        rule.onNodeWithText("غير متصل").assertIsDisplayed()
        rule.onNodeWithText("00:00:00").assertIsDisplayed()
        rule.onNodeWithText("اتصال").assertIsDisplayed()
    }

    @Test
    fun serverChosenInDialogIsSavedAndKeptWhileConnected() {
        rule.onNodeWithText("ألمانيا").performClick()
        rule.onNodeWithText("هولندا").performClick()
        rule.onNodeWithText("هولندا").assertIsDisplayed()
        // A freshly built model reads back the chosen country, so the selection must be stored
        // beyond a single model instance.
        assertEquals("هولندا", MainViewModel(rule.activity.application).uiState.value.selectedServer.country)

        // Forcing CONNECTED without a real tunnel tests only that the picker ignores choices while
        // connected.
        vm._uiState.update { it.copy(connectionState = ConnectionState.CONNECTED) }
        rule.onNodeWithText("هولندا").performClick()
        rule.onNodeWithText("فرنسا").performClick()
        rule.onNodeWithText("هولندا").assertIsDisplayed()
    }

    @Test
    fun menuOpensDrawerWhoseLinkStartsView() {
        rule.onNodeWithContentDescription("القائمة").performClick()
        rule.onNodeWithText("الموقع الرئيسي").assertIsDisplayed().performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://main-site.example/", started.dataString)
    }

    @Test
    fun recreatedActivityShowsRunningTunnel() {
        // The backend's tunnel is set UP directly, without going through the model. After
        // recreation the screen must show the connected label and the disconnect button.
        vm.backend.setState(vm.tunnel, Tunnel.State.UP, null)
        rule.activityRule.scenario.recreate()
        // waitUntil polls because the connected label may appear only after asynchronous work.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("متصل").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("قطع الاتصال").assertIsDisplayed()
    }
}
