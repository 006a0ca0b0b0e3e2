package com.briravel.viewmodel

import androidx.lifecycle.ViewModel

/**
 * View model of a model viewer page; it holds no state of its own yet.
 */
class ModelViewerViewModel : ViewModel()
