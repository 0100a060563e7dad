package com.rc.ksb.ui.recommend

import androidx.lifecycle.ViewModel
import unnamed.RecommendRepository

/**
 * ViewModel of the recommend screen, built by ViewModelFactory.
 */
class RecommendViewModel(private val repository: RecommendRepository) : ViewModel()
