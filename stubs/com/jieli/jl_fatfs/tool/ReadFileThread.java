// Stand-in for the vendor FAT file system library (com.jieli.jl_fatfs), served by no registry. Only
// the members the project calls.
package com.jieli.jl_fatfs.tool;

import java.io.ByteArrayOutputStream;

/** Reads a file from the watch; the blocks read are kept here. */
public class ReadFileThread {
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void a(byte[] block) {
        data.write(block, 0, block.length);
    }
}
