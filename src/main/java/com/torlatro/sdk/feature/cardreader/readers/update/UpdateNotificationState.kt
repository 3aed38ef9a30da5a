/*
 * Update phase of a single reader, keyed by its tag; InProgress progress holds the reader's
 * reported value rounded up to an int.
 */
package com.torlatro.sdk.feature.cardreader.readers.update

internal sealed class UpdateNotificationState(val tag: String) {
    class NotUpdating(tag: String) : UpdateNotificationState(tag)
    class InProgress(tag: String, val progress: Int) : UpdateNotificationState(tag)
    class Rebooting(tag: String) : UpdateNotificationState(tag)
    class Success(tag: String) : UpdateNotificationState(tag)
}
