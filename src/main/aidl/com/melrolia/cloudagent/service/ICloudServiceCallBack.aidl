package com.melrolia.cloudagent.service;

// The cloud agent's answers to the requests of ICloudService.
interface ICloudServiceCallBack {
    void resUserInfo(String appid, String data);
    void resListFiles(String appid, int iStatus);
    void resOpenFile(String appid, int iState, String strFileName, String strMIMEType);
    void resThumbnailPath(String appid, int iStatus, String strFileName);
    void resCreateFolder(String appid, int iStatus, String strTargetName);
    void resRename(String appid, int iStatus, String strTargetName);
    void resDelete(String appid, int iStatus);
    void resMoveFile(String appid, int iStatus, String strTargetFileName);
    void resCopyFile(String appid, int iStatus, String strTargetFileName);
    void resQuota(String appid, int iState, long usage, long limit);
    void resShareLink(String appid, int iState, String strFullPath);
    void resDownloaded(String appid, int iState, String strTargetFileName);
    void resUploaded(String appid, int iState, String strTargetFileName);
    void resDownloadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUploadprogress(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resDownloadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void resUploadcancel(String appid, int iState, int progress, String SourceFile, String TargetFile);
    void serverLoginout();
}
