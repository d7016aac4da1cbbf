package rhen.taxiandroid.system

import android.widget.Button

import java.io.Serializable

/**
 * Serializable is declared, but the action lambdas must also be serializable for an instance to
 * actually serialize. onclick (the action) comes last, so a trailing lambda is the action.
 */
data class MainMenuRec(
        val title: String,
        val imageResId: Int,
        val isEnable: Boolean,
        val postInit: ((Button) -> Unit)? = null,
        val onclick: () -> Unit
        ): Serializable
