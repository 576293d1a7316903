/*
 * Mutable holder pairing one file path with its creation time and size.
 */
package com.brirenix.memory;

public class FileInfo {
    /**
     * 创建时间
     */
    public long createTime;
    /**
     * 文件大小
     */
    public long fileSize;
    /**
     * 路径
     */
    public String path;
}
