/*
 * Generic getter and setter pair for a current selection of type T.
 */
package com.sylador.gifeditor.utils;

public interface SelectionInfoHolder<T> {
	public void setSelection(T selection);
	public T getSelection();
}
