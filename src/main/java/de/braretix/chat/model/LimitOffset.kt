package de.braretix.chat.model

data class LimitOffset(val offset: Int = 0, val limit: Int) : Offset
