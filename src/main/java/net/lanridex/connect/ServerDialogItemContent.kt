/*
 * Draws one server entry as a padded row: ServerFlag, a 12dp gap, a column with the country above
 * the location, then PingTag with the server's ping. Only the column has weight 1f, so it takes
 * whatever width the flag, the gap and the ping tag leave. That pushes the ping tag to the row's
 * far edge, whatever the text lengths are.
 */
package net.lanridex.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ServerDialogItemContent(private val server: VpnServer) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            ServerFlag(server)
            Spacer(Modifier.width(12.dp))
            // Without this weight, long country or location text could crowd PingTag out of the
            // row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = server.country,
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // Alpha 0.4 and 10sp keep the location visually below the bold 15sp country name.
                Text(
                    text = server.location,
                    color = Color.White.copy(alpha = 0.4f),
                    fontSize = 10.sp
                )
            }
            PingTag(server.ping)
        }
    }
}
