/*
 * An unchanged FileProvider subclass, giving a distinct class for sharing files through content
 * URIs.
 */
package com.fenveno.dpframes;

import androidx.core.content.FileProvider;

public class FenveNoFileProvider extends FileProvider {
}
