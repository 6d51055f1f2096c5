package com.quarotia.admin

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    private lateinit var controller: AppController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        controller = AppController(this)
        val initialCourseId = intent.getStringExtra("open_class_log_course_id")
        val initialClassLogLesson = intent.getIntExtra("open_class_log_lesson", -1).takeIf { it > 0 }
        intent.data?.let { controller.importPairingUri(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { QuaroTiaApp(controller, initialCourseId, initialClassLogLesson) }
    }

    override fun onStart() {
        super.onStart()
        controller.onAppForegrounded()
    }

    override fun onStop() {
        controller.onAppBackgrounded()
        super.onStop()
    }
}
