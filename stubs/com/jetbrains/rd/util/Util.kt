// Stand-in for the host's protocol library: logging and timing helpers.
package com.jetbrains.rd.util

class Logger(private val category: String) {
    fun log(level: String, message: Any?) = System.err.println("[$category] $level: $message")
}

inline fun Logger.error(message: () -> Any?) = log("ERROR", message())

inline fun measureTimeMillis(block: () -> Unit): Long = kotlin.system.measureTimeMillis(block)
