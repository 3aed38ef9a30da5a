/*
 * Keeps unsent events in append-only files, one per tag, under the app's files directory. Read
 * looks at the oldest events without taking them out; remove drops them once they are sent.
 */
package com.torlatro.sdk.analytics

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * The events not sent yet, oldest first, kept on the disk by tag so that they outlive the process.
 */
internal interface EventStorage {
    fun add(tag: String, event: JSONObject)

    fun read(tag: String, limit: Int): List<JSONObject>

    /**
     * Drops the [count] oldest events of [tag].
     */
    fun remove(tag: String, count: Int)

    companion object {
        fun create(context: Context): EventStorage = FileEventStorage(File(context.filesDir, "torlatro-analytics"))
    }
}

/**
 * One file a tag, one event a line. Used from the analytics loop only.
 */
private class FileEventStorage(private val dir: File) : EventStorage {
    private fun file(tag: String) = File(dir, "$tag.events")

    override fun add(tag: String, event: JSONObject) {
        dir.mkdirs()
        // Each event's JSON is written as one line; the directory and the file are created on
        // first use.
        file(tag).appendText(event.toString() + "\n")
    }

    override fun read(tag: String, limit: Int): List<JSONObject> {
        val file = file(tag)
        if (!file.exists()) return emptyList()
        // Blank lines are skipped; a line that isn't valid JSON makes read throw JSONException.
        return file.useLines { lines -> lines.filter { it.isNotBlank() }.take(limit).map(::JSONObject).toList() }
    }

    override fun remove(tag: String, count: Int) {
        val file = file(tag)
        if (!file.exists()) return
        // Remove rewrites the whole file: with 120 lines and a count of 50, 70 remain, and a count
        // at or above the line count deletes the file.
        val rest = file.readLines().filter { it.isNotBlank() }.drop(count)
        if (rest.isEmpty()) file.delete() else file.writeText(rest.joinToString("\n", postfix = "\n"))
    }
}
