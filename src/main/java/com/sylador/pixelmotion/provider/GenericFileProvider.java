/*
 * Subclasses the AndroidX FileProvider without changes, so it can be declared as its own provider.
 */
package com.sylador.pixelmotion.provider;

import androidx.core.content.FileProvider;

public final class GenericFileProvider extends FileProvider {
}
