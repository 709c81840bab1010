/*
 * An empty FileProvider subclass; all of its behaviour comes from the androidx FileProvider.
 */
package kz.ralledex.app;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
