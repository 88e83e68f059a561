package com.melrolia.cloudagent.service;

import com.melrolia.cloudagent.service.ICloudServiceCallBack;

// The cloud agent's service; each request is answered through ICloudServiceCallBack.
interface ICloudService {
    void setCloudServer(String appid, int serverId);
    boolean hasLoginAccount(int serverId);
    void doAuth(String appid, int serverId);
    void registerCallback(String appid, ICloudServiceCallBack callback);
    void unregisterCallback(String appid, ICloudServiceCallBack callback);
    void reqFileList(String appid, String strFolder);
    void reqThumbnail(String appid, String strPath, int width, int height);
    void reqOpenFile(String appid, String strPath);
    void reqDelete(String appid, String strPath);
    void reqRename(String appid, String strOriPath, String strNewPath);
    void reqCreateFolder(String appid, String strPath);
    void reqQuota(String appid);
    void reqUploadFileToCloud(String appid, String strSourceFile, String strTargetFolder);
    void reqDownloadFileFromCloud(String appid, String strCloudPath, String strLocalPath);
    void reqCancelUpload(String appid, String strCloudPath);
    void reqCanceldownload(String appid, String strCloudPath);
}
