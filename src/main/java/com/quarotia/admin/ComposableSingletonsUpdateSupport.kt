/*
 * Holds three composable lambdas that each show one fixed label, typed as RowScope content like a
 * Material 3 button's slot, as shared single instances.
 */
package com.quarotia.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsUpdateSupportKt {
  /**
   * Each lambda is built once when the object initializes, so recompositions reuse it rather than
   * allocating a new one.
   */
  internal val checkUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("Check update")
  }

  internal val downloadAndInstallLabel: @Composable RowScope.() -> Unit = {
    Text("Download & install")
  }

  internal val installDownloadedUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("Install downloaded update")
  }
}
