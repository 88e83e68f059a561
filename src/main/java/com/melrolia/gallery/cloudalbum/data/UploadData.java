/*
 * Mutable record for one upload entry, with the same sync key, path, group, progress and status
 * fields as the download record plus an int id. The constructor sets every field except the id,
 * which stays 0 until setId is called. Getters and setters store and return values unchanged. The
 * nested classes give the group and status codes.
 */
package com.melrolia.gallery.cloudalbum.data;

public class UploadData {

  /**
   * Not a constructor argument, so it reads back as the int default 0 until setId stores a value.
   */
  private int _id;
  private String _sync_key;
  private String _local_path;
  private String _cloud_path;
  private boolean _is_group;
  private int _which_group;
  private int _upload_progress;
  private int _upload_status;
  private String _app_id;

  /**
   * App id comes last here, unlike DownloadData where it is the third argument.
   */
  public UploadData(String sync_key, String local_path, String cloud_path, boolean is_group, int which_group,
      int upload_progress, int upload_status, String app_id) {
    _sync_key = sync_key;
    _local_path = local_path;
    _cloud_path = cloud_path;
    _is_group = is_group;
    _which_group = which_group;
    _upload_progress = upload_progress;
    _upload_status = upload_status;
    _app_id = app_id;
  }

  public int getId() {
    return _id;
  }

  public String getSyncKey() {
    return _sync_key;
  }

  public String getLocalPath() {
    return _local_path;
  }

  public String getCloudPath() {
    return _cloud_path;
  }

  public boolean isGroup() {
    return _is_group;
  }

  public int getGroup() {
    return _which_group;
  }

  public int getUploadProgerss() {
    return _upload_progress;
  }

  public int getUploadStatus() {
    return _upload_status;
  }
  
  public String getUploadAppId() {
    return _app_id;
  }

  public void setId(int id) {
    _id = id;
  }

  public void setSyncKey(String sync_key) {
    _sync_key = sync_key;
  }

  public void setLocalPath(String local_path) {
    _local_path = local_path;
  }

  public void setCloudPath(String cloud_path) {
    _cloud_path = cloud_path;
  }

  public void setIsGroup(boolean is_group) {
    _is_group = is_group;
  }

  public void setGroup(int which_group) {
    _which_group = which_group;
  }

  public void setUploadProgerss(int upload_progress) {
    _upload_progress = upload_progress;
  }

  public void setUploadStatus(int upload_status) {
    _upload_status = upload_status;
  }
  
  public void setUploadAppId(String app_id) {
    _app_id = app_id;
  }
  
  /**
   * Same numbers as DownloadData.DownloadGroup: 0 for the active list and 1 for the finish list.
   */
  public static class UploadGroup {
    public static final int GROUP_UPLOAD_LIST = 0;
    public static final int GROUP_FINISH_LIST = 1;
  }

  /**
   * Codes 0 to 3 match DownloadData.DownloadStatus value for value, so a status int names the same
   * state in either record.
   */
  public static class UploadStatus {
    public static final int STATUS_DATA_TRANSLATING = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_WAIT = 2;
    public static final int STATUS_DATA_TRANSLATE_FINISH = 3;
  }

}
