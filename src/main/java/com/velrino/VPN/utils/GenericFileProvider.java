/*
 * A FileProvider subclass with no added behaviour; all of its logic comes from FileProvider.
 */
package com.velrino.VPN.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider
    extends FileProvider
{
    public GenericFileProvider() {
    }
}
