/*
 * Declares the common contract that every register form view below implements: validate, reset
 * errors, save and restore data, and show a remark.
 */
package rhen.taxiandroid.ngui.register.image

import rhen.taxiandroid.register.result.ElementData

interface FormElement:LayoutHelper{
    fun validationMessage():String
    fun clearError()
    fun getData():ElementData
    fun setData(obj: ElementData)
    fun setRemark(remark: String)
}
