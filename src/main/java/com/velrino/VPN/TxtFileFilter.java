/*
 * Accepts a file whose name ends in ".txt". The check is case-sensitive, so "log.TXT" is rejected.
 */
package com.velrino.VPN;

import java.io.File;
import java.io.FileFilter;

public final class TxtFileFilter implements FileFilter {

    @Override
    public final boolean accept(File pathname) {
       if ( pathname.getName().endsWith(".txt") )
       {
           return true;
       }
       return false;
    }
}
