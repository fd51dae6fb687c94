/*
 * Holds one communication parameter: parmType says whether data carries raw bytes or filePath
 * names a file, and a new instance starts as the bytes type with both fields null.
 */
package com.jalvifen.isecurity;

/**
 * communication parameter<br>
 */
public class Parameter
{
    public static final int PARM_BYTES = 0;
    public static final int PARM_FILE = 1;

    public int parmType;
    public byte[] data;
    public String filePath;

    public Parameter()
    {
        parmType = PARM_BYTES;
        data = null;
        filePath = null;
    }
}
