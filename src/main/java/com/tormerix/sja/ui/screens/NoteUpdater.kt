/*
 * Wraps a HomeViewModel as a one-argument function whose invoke passes the string to updateNote;
 * any other receiver type fails the cast.
 */
package com.tormerix.sja.ui.screens

import com.tormerix.sja.ui.viewmodel.HomeViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

class NoteUpdater(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    HomeViewModel::class.java,
    "updateNote",
    "updateNote(Ljava/lang/String;)V",
    0,
), Function1<String, Any?> {
    override operator fun invoke(p1: String): Any? {
        return (receiver as HomeViewModel).updateNote(p1)
    }
}
