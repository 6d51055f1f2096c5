package com.quarotia.admin

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Starts the app as its host does and prints what its first screen shows (the README's start command). */
@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAppRule()

    @Test
    fun startsOnHomeWithTheFiveTabs() {
        launch()
        listOf("Home", "Courses", "Students", "Statistics", "Settings").forEach { rule.onNode(tab(it)).assertExists() }
        rule.onNodeWithText("QuaroTia Admin").assertExists()
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("screen: $it") }
    }
}
