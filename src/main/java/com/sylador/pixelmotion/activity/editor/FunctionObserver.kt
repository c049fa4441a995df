/*
 * Wraps a lambda as a LiveData Observer whose equality and hash come from the wrapped function, so
 * two wrappers around the same function compare equal.
 */
package com.sylador.pixelmotion.activity.editor

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver(private val function: (Any?) -> Unit): Observer<Any?>, FunctionAdapter
{
	override fun onChanged(value: Any?) {
		function.invoke(value)
	}

	override fun equals(other: Any?): Boolean {
		if (other is Observer<*>) {
			// Only another observer that is also a FunctionAdapter can match; every other object
			// compares unequal.
			if (other is FunctionAdapter) {
				return getFunctionDelegate() == other.getFunctionDelegate()
			}
		}
		return false
	}

	override fun hashCode(): Int {
		return getFunctionDelegate().hashCode()
	}

	override fun getFunctionDelegate(): Function<*> = function
}
