/*
 * Holds four fixed button labels as composable lambdas, each drawing one Text inside a RowScope,
 * the receiver that Material button content takes, so every label is built once and then shared.
 */
package com.quarotia.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Fields are immutable vals, so every caller gets the same lambda instance.
 */
internal object ComposableSingletonsAdminEnhancementsKt {
  internal val pasteOldPairingLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Paste old pairing link")
  }

  internal val copyRecoveryLinkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Copy recovery link")
  }

  internal val testAndSyncLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Test & sync")
  }

  internal val mergeSyncLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Merge / sync")
  }
}
