/*
 * Abstracts background work for the auth code: each call takes a task plus success and error
 * callbacks that default to doing nothing, in immediate, foreground and delayed forms, each with a
 * Unit and a value-returning overload.
 */
package com.zalsavel.android.auth.executor

/**
 * Runs tasks in the background and delivers their outcome on the main thread.
 */
interface Executor {
    fun execute(task: () -> Unit, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun executeForeground(task: () -> Unit, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun schedule(task: () -> Unit, delay: Long, onComplete: () -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun <T> execute(task: () -> T, onComplete: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun <T> executeForeground(task: () -> T, onComplete: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun <T> schedule(task: () -> T, delay: Long, onComplete: (T) -> Unit = {}, onError: (Throwable) -> Unit = {})
    fun isIdle(): Boolean
}
