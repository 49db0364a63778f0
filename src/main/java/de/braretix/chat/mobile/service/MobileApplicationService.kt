package de.braretix.chat.mobile.service

import java.time.Duration

object MobileApplicationService {
    val CHAT_CHANGES_MAX_AGE: Duration = Duration.ofDays(30)
}
