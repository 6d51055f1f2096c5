package com.quarotia.admin

import androidx.compose.runtime.Composable

@Composable fun DashboardScreen(controller: AppController, onCourseSelected: (String) -> Unit, onNavigate: (AppScreen) -> Unit) {}
@Composable fun CoursesScreen(controller: AppController, onCourseSelected: (String) -> Unit) {}
@Composable fun StudentsScreen(controller: AppController) {}
@Composable fun GlobalStatisticsScreen(controller: AppController, onCourseSelected: (String) -> Unit) {}
@Composable fun SettingsScreen(controller: AppController) {}
@Composable fun CourseDetailScreen(course: Course, registrations: List<Registration>, controller: AppController, onBack: () -> Unit, openClassLogLesson: Int?) {}
