package com.briravel.util

import com.briravel.box.model.ModelFile
import com.briravel.model.IData

/**
 * Both click overloads default to no-ops, so implementers override only the one they receive.
 */
interface FileSelectionListener {

    fun onFileClicked(file: ModelFile) {
        // no-op
    }

    fun onFileClicked(data: IData) {
        // no-op
    }
}
