package com.cydalin.geo.ui.account;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier {

    /**
     * 复制文件或文件夹
     *
     * @param srcPath  源文件
     * @param destPath 目标文件
     * @return Returning zero on success
     * and non zero on failure.
     */
    public int copyDirectory(String srcPath, String destPath) {
        // 检查要复制的文件是否存在
        File srcfiles = new File(srcPath);
        if (!srcfiles.exists()) {
            return -1;
        }
        // 目标文件夹不存在则创建
        File f = new File(destPath);
        // Creates destPath even when the source is a single file, because that file is copied into
        // it.
        if ((!f.exists()) && (!f.mkdirs())) {
            return -1;
        }
        if (srcfiles.isDirectory()) {
            // 若file对象为目录
            // 得到该目录下的所有文件
            File[] file = srcfiles.listFiles();
            for (int i = 0; i < file.length; i++) {
                // 递归
                if (file[i].isDirectory()) {
                    // Results from children are ignored, so 0 only means the top-level checks
                    // passed. A separator is added between destPath and the child name.
                    copyDirectory(file[i].getPath() + "/", destPath + "/" + file[i].getName()
                            + "/");
                } else {
                    copyFile(file[i].getPath(), destPath + "/" + file[i].getName());
                }
            }
        } else {
            // 若file对象为文件
            copyFile(srcfiles.getPath(), destPath + "/" + srcfiles.getName());
        }
        return 0;
    }

    /**
     * 复制单个文件,如果目标文件存在，将被覆盖
     *
     * @param srcPath  待复制的文件名
     * @param destPath 目标文件名
     * @return 如果复制成功返回0 否则-1
     */
    public int copyFile(String srcPath, String destPath) {
        try (// 读取文件
             InputStream input = new FileInputStream(srcPath);
             // 写入到指定文件
             OutputStream output = new FileOutputStream(destPath)) {
            // Copies in 1024-byte chunks. An existing target file is overwritten.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
            input.close();
            output.close();
        } catch (Exception e) {
           // Any failure, including a missing source, returns -1.
           return -1;
        }
        return 0;
    }
}
