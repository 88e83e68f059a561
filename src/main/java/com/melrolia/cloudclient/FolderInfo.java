/*
 * Plain holder for one content-table row, whose public fields are set directly by CloudClient's
 * list methods.
 */
package com.melrolia.cloudclient;

public class FolderInfo {
    public int recordid; // 该记录对应的ID
    public String name; // client 端文件名
    public int type; // 文件类型：1：目录；2：文件；3：用户信息
    public int size; // 文件大小
    public String mimetype; // 标识文件内型
    public String strFullPathName; // 文件在服务器上的路径名
    public String strLastModifyTime; // 文件最后一次修改时间
    public int ServerId;    //normal,baidu,sugarSync,in CloudStoreInfo

    @Override
    public String toString() {

        return "recordid=" + recordid + " Name=" + name + " type=" + type + " size=" + size + " MimeType=" + mimetype
                + " strFullPathName=" + strFullPathName;

    }
}
