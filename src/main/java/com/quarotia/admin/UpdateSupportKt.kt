package com.quarotia.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless row labels held as single instances, so every recomposition passes the same lambda
 * object.
 */
internal object ComposableSingletonsUpdateSupportKt {

internal val `lambda$130837347`: (@Composable RowScope.() -> Unit) = {  
    Text("Check update")
}

internal val `lambda$-851026500`: (@Composable RowScope.() -> Unit) = {  
    Text("Download & install")
}

internal val `lambda$-1959272577`: (@Composable RowScope.() -> Unit) = {  
    Text("Install downloaded update")
}
}
