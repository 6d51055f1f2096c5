/*
 * Holds the fixed labels for sharing and pairing actions as composable lambdas stored once in a
 * single object and reused by each caller. Most take a RowScope receiver to fill a button's row
 * content, and each draws exactly one Text.
 */
package com.quarotia.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSharingKt {
  /**
   * Unlike the other fields this one has no RowScope receiver, so it fits a plain composable slot
   * rather than button row content.
   */
  internal val pairAnotherPhoneLabel: @Composable () -> Unit = {
    Text(text = "Pair another admin phone")
  }

  internal val courseQrOpenLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open")
  }

  internal val courseQrShareLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Share")
  }

  internal val courseQrCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  /**
   * The Open, Share and Close labels repeat here as separate instances, one set per place that
   * uses them.
   */
  internal val groupQrOpenLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Open")
  }

  internal val groupQrShareLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Share")
  }

  internal val groupQrCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  internal val sharePairingLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Share pairing link")
  }

  internal val pairingCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
}
