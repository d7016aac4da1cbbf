package rhen.taxiandroid.system

import android.widget.Button

import java.io.Serializable

/**
 * Serializable is declared, but the action lambdas must also be serializable for an instance to
 * actually serialize.
 */
data class MainMenuRec(
        val title: String,
        val imageResId: Int,
        val enabled: Boolean,
        val action: () -> Unit,
        val actionTimerTick: ((Button) -> Unit)? = null
        ): Serializable
