/*
 * Builds the body of a navigation drawer sheet as a ColumnScope extension, so it must be called
 * inside a Column: a gradient header with a cloud icon and title, then a padded section of link
 * entries. Each entry's click handler fires an ACTION_VIEW intent for a fixed URL through the
 * passed Context, letting the system pick the app that opens it.
 */
package net.lanridex.connect

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.DrawerSheetContent(context: Context) {
        // The gradient fades from Accent at 10% alpha to transparent over the header's fixed 180
        // dp height, from top to bottom.
        Box(modifier = Modifier.fillMaxWidth().height(180.dp)
            .background(Brush.verticalGradient(listOf(Accent.copy(0.1f), Color.Transparent))),
            contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Cloud, null, modifier = Modifier.size(60.dp), tint = Accent)
                Spacer(Modifier.height(12.dp))
                Text("EXAMPLE NET", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
            }
        }
        Column(modifier = Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
            // Section caption in half-opacity white, set apart from the items by the 16 dp spacer
            // below it.
            Text("زورو مواقعنا", color = Color.White.copy(0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // The lambda runs only on click, and Uri.parse does not validate its input, so an
            // edited URL string reaches the intent exactly as written.
            DrawerItem("الموقع الرئيسي", Icons.Default.Language) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://main-site.example/"))) }
            DrawerItem("تطبيق IPTV", Icons.Default.LiveTv) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.media-hub.example/app"))) }
        }
}
