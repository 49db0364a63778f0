package de.braretix.chat.model

data class PageOffset(val page: Int, val size: Int) : Offset
