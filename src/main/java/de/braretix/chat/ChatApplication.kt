package de.braretix.chat

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication
import org.springframework.scheduling.annotation.EnableAsync
import org.springframework.scheduling.annotation.EnableScheduling

/**
 * EnableScheduling and EnableAsync turn on scheduled and async methods for the whole application
 * context.
 */
@SpringBootApplication
@EnableScheduling
@EnableAsync
class ChatApplication

fun main(args: Array<String>) {
    runApplication<ChatApplication>(*args)
}
