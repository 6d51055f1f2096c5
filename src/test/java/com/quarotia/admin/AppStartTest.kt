package com.quarotia.admin

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithTheFiveTabs() {
        listOf("Home", "Courses", "Students", "Statistics", "Settings").forEach {
            rule.onNodeWithText(it).assertExists()
        }
    }
}
