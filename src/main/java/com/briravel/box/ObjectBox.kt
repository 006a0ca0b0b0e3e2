package com.briravel.box

import android.content.Context
import com.briravel.box.model.MyObjectBox
import io.objectbox.BoxStore

/**
 * Holds the app's one ObjectBox store, opened for the application context.
 */
object ObjectBox {
    /**
     * Reading boxStore before build() throws UninitializedPropertyAccessException.
     */
    lateinit var boxStore: BoxStore
        private set

    fun build(context: Context) {
        // The application context keeps the store from holding on to an Activity.
        boxStore = MyObjectBox.builder().androidContext(context.applicationContext).build()
    }
}
