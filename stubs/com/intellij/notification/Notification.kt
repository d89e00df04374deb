// Stand-in for the IntelliJ platform: a notification shows by printing it where dialogs show.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

enum class NotificationType { INFORMATION, WARNING, ERROR }

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    @Suppress("UNUSED_PARAMETER")
    fun notify(project: Project?) = Messages.output.println("[notification $type] $groupId $title: $content")
}
