// Stand-in for the vendor FAT file-system library (com.jieli.jl_fatfs), served by no registry. Only
// the members the project calls.
package com.jieli.jl_fatfs.model;

public class FatFile {
    private final String name;
    private final String path;
    private final long size;

    public FatFile(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public long getSize() { return size; }
}
