/*
 * Mutable record for one download entry: sync key, local and cloud paths, app id, a group flag and
 * group number, progress and status. The constructor fills all eight fields at once. Each getter
 * and setter passes its value straight through with no checks, so any int or null is stored as
 * given. The nested classes hold the int codes that name the groups and statuses.
 */
package com.melrolia.gallery.cloudalbum.data;

public class DownloadData {

  private String _sync_key;
  private String _local_path;
  private String _app_id;
  private String _cloud_path;
  private boolean _is_group;
  /**
   * Any int is kept as passed. DownloadGroup gives 0 for the download list and 1 for the finish
   * list.
   */
  private int _which_group;
  private int _download_progress;
  /**
   * Stored unchecked. DownloadStatus numbers its states 0 to 3, running from translating to
   * translate-finished.
   */
  private int _download_status;

  /**
   * App id is the third argument here, right after the local path, but UploadData takes it last.
   * Calls to the two constructors therefore don't line up argument for argument.
   */
  public DownloadData(String sync_key, String local_path, String app_id, String cloud_path, boolean is_group, int which_group,
      int download_progress, int download_status) {
    _sync_key = sync_key;
    _local_path = local_path;
    _app_id = app_id;
    _cloud_path = cloud_path;
    _is_group = is_group;
    _which_group = which_group;
    _download_progress = download_progress;
    _download_status = download_status;
  }

  public String getSyncKey() {
    return _sync_key;
  }

  public String getLocalPath() {
    return _local_path;
  }

  public String getDownloadAppId() {
    return _app_id;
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

  public int getDownloadProgerss() {
    return _download_progress;
  }

  public int getDownloadStatus() {
    return _download_status;
  }

  public void setSyncKey(String sync_key) {
    _sync_key = sync_key;
  }

  public void setLocalPath(String local_path) {
    _local_path = local_path;
  }
  
  public void setDownloadAppId(String app_id) {
    _app_id = app_id;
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

  public void setDownloadProgerss(int download_progress) {
    _download_progress = download_progress;
  }

  public void setDownloadStatus(int download_status) {
    _download_status = download_status;
  }

  public static class DownloadGroup {
    public static final int GROUP_DOWNLOAD_LIST = 0;
    public static final int GROUP_FINISH_LIST = 1;
  }

  public static class DownloadStatus {
    public static final int STATUS_DATA_TRANSLATING = 0;
    public static final int STATUS_PAUSE = 1;
    public static final int STATUS_WAIT = 2;
    public static final int STATUS_DATA_TRANSLATE_FINISH = 3;
  }

}
