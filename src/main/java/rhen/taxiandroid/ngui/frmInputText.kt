/*
 * Collects a message text and its recipient, either the dispatcher or a crew number, and returns
 * them to the caller as ekip, text and forDisp extras with RESULT_OK. Both radio buttons share one
 * listener that re-reads the dispatcher button and toggles the crew field to match.
 */
package rhen.taxiandroid.ngui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Toast
import lime.taxi.driver.id191.R

class frmInputText : BaseActivity() {
    private fun setInputEnabled(forDisp: Boolean) {
        findViewById<EditText>(ViewIds.edEkip).isEnabled = !forDisp
        this.forDisp = forDisp
        if (forDisp) {
            // Clearing the field keeps a crew number typed earlier from lingering once dispatcher
            // is chosen.
            findViewById<EditText>(ViewIds.edEkip).setText("")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frminputtext)

        findViewById<RadioButton>(ViewIds.rbDispatcher).isChecked = true
        findViewById<RadioButton>(ViewIds.rbDispatcher).setOnClickListener(recipientClickListener)
        findViewById<RadioButton>(ViewIds.rbEkip).setOnClickListener(recipientClickListener)
        setInputEnabled(findViewById<RadioButton>(ViewIds.rbDispatcher).isChecked)
    }

    fun onClickBtnBack(view: View) {
        finish()
    }

    fun onClickBtnSend(view: View) {
        val ekip = findViewById<EditText>(ViewIds.edEkip).getText().toString()
        val text = findViewById<EditText>(ViewIds.edText).getText().toString()
        try {
            // Dispatcher messages carry -1; for a crew, text that is not an integer, such as "12a"
            // or an empty field, throws, shows a toast and keeps the screen open.
            val ekipNumber = if (!forDisp) ekip.toInt() else -1
            val data = Intent()
                .putExtra("ekip", ekipNumber)
                .putExtra("text", text)
                .putExtra("forDisp", forDisp)
            setResult(Activity.RESULT_OK, data)
            finish()
        } catch (ex: Exception) {
            val toast = Toast.makeText(this, "Неправльно выбран экипаж: " + ekip, Toast.LENGTH_LONG)
            toast.show()
        }
    }

    private var forDisp = false
    /**
     * Property initializers run when the object is constructed, so this listener exists before
     * onCreate attaches it.
     */
    private val recipientClickListener =
        View.OnClickListener { this.setInputEnabled(findViewById<RadioButton>(ViewIds.rbDispatcher).isChecked) }
}
