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
  internal val lambda817356393: @Composable () -> Unit = {
    Text(text = "Pair another admin phone")
  }

  internal val lambdaNeg1076137778: @Composable RowScope.() -> Unit = {
    Text(text = "Open")
  }

  internal val lambdaNeg945573940: @Composable RowScope.() -> Unit = {
    Text(text = "Share")
  }

  internal val lambda311492151: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  /**
   * The Open, Share and Close labels repeat here as separate instances, one set per place that
   * uses them.
   */
  internal val lambda536007745: @Composable RowScope.() -> Unit = {
    Text(text = "Open")
  }

  internal val lambda737078719: @Composable RowScope.() -> Unit = {
    Text(text = "Share")
  }

  internal val lambda1554608746: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }

  internal val lambda1583435005: @Composable RowScope.() -> Unit = {
    Text(text = "Share pairing link")
  }

  internal val lambdaNeg722269810: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
}
