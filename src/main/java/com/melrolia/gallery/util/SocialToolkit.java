/*
 * Detects faces in a JPEG image through the native face engines, matches each face against feature
 * files kept on disk, and records each image's face results in extra columns of its MediaStore
 * row. doSocialScan reads the row, readBytes loads the JPEG and jpegToYuv converts it to a raw
 * buffer, and doFaceRecognition calls doFaceTracking for face boxes and orientations. It then
 * extracts features, matches or saves them, and appends to the face-id and contact-id lists that
 * saveToDatabase joins into comma-terminated strings. Each engine is created on first use and
 * released together with its memory handle, while the static SOCIAL_FEATURE_ON flag set by
 * initializeSocialFeature gates every detection entry point. Face ids come from a
 * SharedPreferences counter, and feature files carry the id and feature size in their names so
 * they can be found again.
 */
package com.melrolia.gallery.util;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.melrolia.arcsoft.ArcSoftBlinkDetection;
import com.melrolia.arcsoft.ArcSoftFaceRecognition;
import com.melrolia.arcsoft.ArcSoftFaceTracking;
import com.melrolia.arcsoft.ArcSoftJpeg2yuv;
import com.melrolia.arcsoft.ArcSoftSmileDetection;
import com.melrolia.gallery.provider.GalleryProvider;

import dalvik.system.PathClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Holds the state of one scan between calls: the image URI and size, the face engines with their
 * memory handles, and the result lists. releaseSocialToolkit frees all of it and drops the
 * Activity, after which no method that uses mActivity may be called.
 */
public class SocialToolkit {
    private static final String TAG = "SocialToolkit";

    /**
     * Static and mutable, it starts false, so every detection method returns early until
     * initializeSocialFeature has found both the native library and working social columns.
     */
    public static boolean SOCIAL_FEATURE_ON = false;
    /**
     * Final, so it is assigned exactly once below through the local bResult.
     */
    public static final boolean HAS_ARCSOFT_ENGINE;

    static {
        boolean bResult = false;
        try {
            // Any Throwable, including a ClassCastException when the system loader is not a
            // PathClassLoader, leaves the flag false.
            PathClassLoader sysClassLoader = (PathClassLoader)
                    PathClassLoader.getSystemClassLoader();
            // A non-empty library path counts as proof that the engine is installed; the library
            // itself is not loaded here.
            String soPath = sysClassLoader.findLibrary("arcsoftcamera");

            if (null != soPath && soPath.length() > 0) {
                bResult = true;
            } else {
                bResult = false;
            }

        } catch(Throwable t) {
            bResult = false;
        }

        HAS_ARCSOFT_ENGINE = bResult;

    }

    private Activity mActivity = null;
    /**
     * Set by doSocialScan and used by saveToDatabase as the row to update.
     */
    private Uri mUri = null;
    /**
     * Width and height come from the MediaStore row, not from the decoded image.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    /**
     * Rotation in degrees from the MediaStore row, used to remap face orientation codes in
     * doFaceTracking; 0 when the column is missing or unparsable.
     */
    private int mImageOrientation = 0;
    /**
     * Image _id, used only in a log line in readBytes.
     */
    private int mId = 0;

    private ArcSoftFaceRecognition mFaceRecognition = null;
    private ArcSoftFaceTracking mArcsoftFaceTracking = null;

    private ArcSoftSmileDetection mArcSoftSmileDetection = null;
    private ArcSoftBlinkDetection mArcSoftBlinkDetection = null;

    /**
     * Handles returned by MMemMgrCreate for each engine; 0 means none, and each release method
     * resets its handle to 0.
     */
    private int mArcsoftMemMgrAFR = 0;
    private int mArcsoftMemMgrAFT = 0;
    private int mArcsoftMemMgrSD = 0;// smile detection memmgr id
    private int mArcsoftMemMgrBD = 0;// blink detection memmgr id

    private ArcSoftJpeg2yuv mArcSoftJpeg2yuv = null;

    /**
     * One orientation code per face from the latest doFaceTracking call, replaced on every call.
     */
    private int[] mFaceOrien = null;

    /**
     * Face count from the latest tracking run inside doFaceRecognition; saveToDatabase writes this
     * many entries.
     */
    private int mFaceNum = 0;

    /**
     * Parallel with mRecognizeContactId: entry i is the face id string ("faceid_N") of the i-th
     * face, and the other list holds its contact id or SOCIAL_INVALID_STRING.
     */
    private ArrayList<String> mFaceIdList = new ArrayList<String>();
    private ArrayList<String> mRecognizeContactId = new ArrayList<String>();

    //(left,top,right,bottom)
    private ArrayList<Long> mFaceCoord = new ArrayList<Long>();

    public SocialToolkit(Activity content) {
        mActivity = content;
        // Assertions run only when enabled on the runtime, so a null Activity usually gets through
        // here and fails later at its first use.
        assert(null != mActivity);
    }

    /**
     * Each release method does nothing when its engine is already null, so calling this twice is
     * harmless.
     */
    public void releaseSocialToolkit() {
        Log.i(TAG, "releaseSocialToolkit");

        releaseFaceTrackingEngine();
        releaseFaceRecognitionEngine();
        releaseBlinkDetectionEngine();
        releaseSmileDetectionEngine();

        mActivity = null;
        mUri = null;

        mWidth = 0;
        mHeight = 0;
    }

    /**
     * Probes the social columns by running a query that selects on social_isscanned and then
     * throwing the result away. An SQLiteException, as raised when a column does not exist, turns
     * the feature off, while any other exception propagates to the caller.
     */
    public static void initializeSocialFeature(Context context) {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String mGalleryImageProjection[] = {
                SOCIAL_FACE_NUM,SOCIAL_CONTACT_ID,SOCIAL_FACE_ID,
                SOCIAL_FACERECT_LEFT,SOCIAL_FACERECT_TOP,SOCIAL_FACERECT_RIGHT,
                SOCIAL_FACERECT_BOTTOM,SOCIAL_FACE_ORIENTATION,SOCIAL_ISSCANNED
        };

        String selection = null;
        String[] selectionArgs = null;
        selection = SOCIAL_ISSCANNED + "=" + SOCIAL_ISSCANNED_TRUE;

        boolean isDatabaseLegal = true;
        try {
            Cursor cursor = context.getContentResolver().query(uri,            // Use the default content URI for the provider.
                    mGalleryImageProjection,       // Return the cloumn in the projection.
                    selection,                     // Either null of the '?'.
                    selectionArgs,                 // Either null or the contents of the ? (s).
                    null);                         // Default sort order.
            if(cursor != null) {
                cursor.close();
            }

        }catch(SQLiteException e) {
            Log.e(TAG, "initializeSocialFeature: " + e);
            isDatabaseLegal = false;
        }

        // The non-short-circuit & gives the same result as && here, because both operands are
        // plain booleans.
        SOCIAL_FEATURE_ON = HAS_ARCSOFT_ENGINE & isDatabaseLegal;
    }

    /**
     * Creates the tracking engine with a 3 MiB memory pool and initializes it for at most 5 faces
     * with FACE_TRACKING_SCALE as option. The input image is set first with a null buffer so that
     * the engine knows the dimensions at init; the real pixels are supplied later by
     * doFaceTracking. The return code is only logged.
     */
    private void initFaceTrackingEngine(int width, int height) {
        Log.i(TAG, "initFaceTrackingEngine start");
        mArcsoftFaceTracking = new ArcSoftFaceTracking();

        // 3 * 1024 * 1024 = 3,145,728 bytes.
        long memsize = 3 * 1024 * 1024;
        mArcsoftMemMgrAFT = mArcsoftFaceTracking.MMemMgrCreate(memsize);
        mArcsoftFaceTracking.AFT_SetInputImage(2050, width, height,
                            0, 0, 0, 0, null, width*height, 0, 0);
        long mask = ArcSoftFaceTracking.AFT_OPF_0_HIGHER_EXT;
        long option = FACE_TRACKING_SCALE;
        // The same limit of 5 drives the early stop in doFaceTracking.
        long faceNum = 5;
        int ret = mArcsoftFaceTracking.AFT_InitialFaceEngine(mArcsoftMemMgrAFT,
                    mask, option, faceNum);
        Log.i(TAG, "init face tracking done ret:" + ret);
    }

    /**
     * Number of updates sent per applyBatch call in modifyFaceTag.
     */
    private static final int MAX_OPERATIONS_PER_PATCH = 50;
    /**
     * Maximum number of detection passes in doFaceTracking.
     */
    private static final int FACE_TRACKING_COUNT = 30;

    private void releaseFaceTrackingEngine() {
        if (mArcsoftFaceTracking != null) {
            Log.i(TAG, "releaseFaceTrackingEngine");
            // The engine is uninitialized before its memory pool is destroyed, and the handle is
            // zeroed so the next init creates a fresh pool.
            int ret = mArcsoftFaceTracking.AFT_UninitialFaceEngine(mArcsoftMemMgrAFT);
            mArcsoftFaceTracking.MMemMgrDestroy(mArcsoftMemMgrAFT);

            mArcsoftFaceTracking = null;
            mArcsoftMemMgrAFT = 0;
            Log.i(TAG, "releaseFaceTrackingEngine ret:" + ret);
        }
    }

    /**
     * Returns the number of faces found, or 0 without touching any state when the feature is off.
     * The engine is created lazily with the dimensions of the call that creates it, and later
     * calls only reset the input image, so the detection methods release it after use to get an
     * engine sized for the next image.
     */
    public int doFaceTracking(byte[] data ,int width, int height) {
        int nFace = 0;
        if (SOCIAL_FEATURE_ON) {
            Log.i(TAG, "doFaceTracking width:" + width + " height:" + height);

            if (mArcsoftFaceTracking == null) {
                initFaceTrackingEngine(width, height);
            }

            // The recognition, smile and blink engines are given the buffer with the same argument
            // layout.
            mArcsoftFaceTracking.AFT_SetInputImage(2050,
                    width, height,
                    width, width,
                    0, 0, data, width*height, 0, 0);

            int i = 0 ;
            // With FACE_TRACKING_COUNT at 30, the count checks fall on i = 0, 8, 16 and 24; an
            // image showing 5 faces at the check on pass 0 therefore stops after a single pass.
            for(i = 0; i < FACE_TRACKING_COUNT; i++) {
                long orient = 8;
                mArcsoftFaceTracking.AFT_FaceFeatureDetect(mArcsoftMemMgrAFT, orient, 0, 0, 0, 0);
                // check the face count every 8 passes, stop early once 5 faces are found
                if (i%8 == 0) {
                    nFace = (int) mArcsoftFaceTracking.AFT_GetNumberOfFaces();
                    if (nFace == 5) {
                        Log.i(TAG, "doFaceTracking detect 5 face,stop it, i:" + i);
                        break;
                    }
                }
            }

            // Counted again after the loop, because the passes after the last check at i = 24 can
            // change the result.
            nFace = (int) mArcsoftFaceTracking.AFT_GetNumberOfFaces();
            Log.i(TAG, "doFaceTracking detect face:" + nFace);
            // Reallocated on every call, whereas mFaceCoord is only appended to; doSocialScan
            // clears it before a scan so that its entries line up four per face with this array.
            mFaceOrien = new int[nFace];
            if( nFace > 0 ) {
                for(i = 0; i < nFace; i++) {
                    // The engine code is shifted by the image rotation modulo 4: at 90 degrees a
                    // code of 1 becomes (1+3)%4 = 0, at 180 degrees a code of 3 becomes (3+1)%4 =
                    // 0, and at 270 degrees a code of 1 becomes (1+2)%4 = 3.
                    int faceOri = (int) mArcsoftFaceTracking.AFT_GetFaceOrient();
                    if(mImageOrientation == 90) {
                        mFaceOrien[i] = (faceOri + 3)%4;
                    } else if(mImageOrientation == 180) {
                        mFaceOrien[i] = (faceOri + 1)%4;
                    } else if(mImageOrientation == 270) {
                        mFaceOrien[i] = (faceOri + 2)%4;
                    } else {
                        mFaceOrien[i] = faceOri;
                    }

                    // Four values are appended per face, so saveToDatabase finds face i at indices
                    // i*4 to i*4+3.
                    long[] facerect = mArcsoftFaceTracking.AFT_GetFaceRect(i);
                    mFaceCoord.add(facerect[0]);// left
                    mFaceCoord.add(facerect[1]);// top
                    mFaceCoord.add(facerect[2]);// right
                    mFaceCoord.add(facerect[3]);// bottom
                }
            }
            Log.i(TAG, "doFaceTracking done");

        } else {
            Log.e(TAG, "doFaceTracking,social feature is off, just return");
        }

        return nFace;
    }

    /**
     * Tracks the faces, copies their boxes into a flat array with four values per face and their
     * orientations into a second array, and hands both to the recognition engine to extract one
     * feature per face. Each face then either matches a stored feature or is saved under a new id.
     * Every face that reaches the per-face loop appends exactly one entry to mFaceIdList and one
     * to mRecognizeContactId, which keeps the two lists parallel for saveToDatabase.
     */
    public void doFaceRecognition(byte[] data, int width, int height) {
        Log.i(TAG, "doFaceRecognition width:" + width + " height:" + height);
        if (!SOCIAL_FEATURE_ON) {
            Log.e(TAG, "doFaceRecognition,social feature is off, just return");
            return;
        }

        Log.i(TAG, "Before doFaceTracking");
        mFaceNum = doFaceTracking(data, width, height);

        // declare inputs
        if(mFaceNum > 0) {
            // Flat layout: face 0 fills indices 0 to 3, face 1 fills indices 4 to 7, and so on.
            long[] faceRects = new long[mFaceNum*4];
            long[] faceOris = new long[mFaceNum];

            for (int i = 0; i < mFaceNum; i++) {
                long[] faceRect = mArcsoftFaceTracking.AFT_GetFaceRect(i);
                long faceOri = mArcsoftFaceTracking.AFT_GetFaceOrient();

                faceOris[i] = faceOri;
                for (int j = 0; j < 4; j++) {
                    faceRects[i*4+j] = faceRect[j];
                }
            }

            // Created lazily; doSocialScan releases it before and after each scan, so each image
            // gets a fresh engine.
            if (mFaceRecognition == null) {
                initFaceRecognitionEngine(width, height);
            }

            mFaceRecognition.AFR_SetInputImage(2050,
                    width, height,
                    width, width,
                    0, 0, data, width*height, 0, 0);

            if (faceRects != null) {
                mFaceRecognition.AFR_SetFaceInput(faceRects, faceOris, mFaceNum);
            }

            // A nonzero result ends the whole image here with nothing appended to either list,
            // while mFaceNum keeps the tracked count.
            int ret = mFaceRecognition.AFR_ExtractFRFeature(mArcsoftMemMgrAFR, 0, 0);
            Log.i(TAG, "AFR_ExtractFRFeature ret:" + ret);
            if (ret != 0) {
                Log.e(TAG, "AFR_ExtractFRFeature fail");
                return;
            }

            // The loop below runs over the recognition engine's own face count, which may differ
            // from the tracked count in mFaceNum.
            int facenum = (int) mFaceRecognition.AFR_GetFaceNumber();
            Log.i(TAG, "AFR_GetFaceNumber face number:" + facenum);

            if(mFaceNum > 0 && facenum > 0) {

                // This is the id counter, meaning the number of ids ever handed out by
                // createFaceId, not the number of feature files on disk.
                int registerFaceNumber = getRegisterdFaceNumber();
                Log.i(TAG, "registerFaceNumber=" + registerFaceNumber);

                for(int i = 0; i < facenum; i++) {
                    long faceRefFeatureSize = mFaceRecognition.AFR_GetFeatureSize(i);
                    Log.i(TAG, "AFR_GetFeatureSize refFeatureSize:" + (int) faceRefFeatureSize + " i:" + i);

                    // A face without a feature is recorded as "faceid_-1"; parseFaceId turns that
                    // into -1 (SOCIAL_INVALID_INT), which isScanned skips when it checks for
                    // feature files.
                    if(faceRefFeatureSize <= 0) {
                        Log.e(TAG, "get face feature fail");
                        mFaceIdList.add(buildFaceIdString(-1));
                        mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                        continue;
                    }

                    byte[] face1 = mFaceRecognition.AFR_GetFeature(i);

                    //if no face registered
                    if(registerFaceNumber < 1) {
                        Log.i(TAG, "No face regsitered,save this face feature i:" + i);

                        int nFaceId = saveFaceFeature(face1, (int)faceRefFeatureSize);
                        mFaceIdList.add(buildFaceIdString(nFaceId));
                        mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                        GalleryProvider.insertFaceCountData(mActivity, buildFaceIdString(nFaceId));

                    } else {
                        //recognize face

                        Cursor cursorfaceid = GalleryProvider.queryFaceCountData(mActivity);

                        // The face-count rows are walked from last to first, and each row's id is
                        // compared with this face until the score reaches the threshold; which
                        // face wins therefore depends on the row order returned by
                        // queryFaceCountData.
                        boolean bFindFace = false;
                        String faceId = null;
                        if(null != cursorfaceid && cursorfaceid.moveToLast()) {
                            do {
                                int idIndex = cursorfaceid.getColumnIndex("faceid");
                                faceId = cursorfaceid.getString(idIndex);
                                FaceFeature face2 = new FaceFeature();
                                // If no file carries that id, face2 holds a null feature and size
                                // 0, and these are still passed to the engine.
                                loadRegisteredFaceFeature(parseFaceId(faceId), face2);
                                mFaceRecognition.AFR_SetRefFaceFeature(face2.mFeature, face2.mFeatureSize);
                                mFaceRecognition.AFR_SetProbFaceFeature(face1, faceRefFeatureSize);
                                mFaceRecognition.AFR_FacePairMatching(mArcsoftMemMgrAFR);
                                // The score read after pair matching is the similarity tested
                                // against FACE_RECOGNITION_THRESHOLD: 0.72 counts as a match and
                                // 0.59 does not.
                                float smileScore = mFaceRecognition.AFR_GetSmileScore();
                                Log.i(TAG, "AFR_GetSmileScore smileScore:" + smileScore);

                                if(smileScore >= FACE_RECOGNITION_THRESHOLD) {
                                    Log.i(TAG, "face recognition success:" + smileScore + " faceid:" + parseFaceId(faceId) + " i:" + i);
                                    mFaceIdList.add(faceId);
                                    bFindFace = true;

                                    GalleryProvider.updateFaceCountData(mActivity, faceId);

                                    boolean bfounddata = false;

                                    // Looks up other images whose id list contains the matched id,
                                    // so that a contact already tagged on that face elsewhere can
                                    // be reused. The search stops at the first position where the
                                    // id sits next to a real contact; without one the face gets
                                    // SOCIAL_INVALID_STRING.
                                    Cursor cursor = queryBaseFaceId(mActivity, parseFaceId(faceId));
                                    if(null != cursor && cursor.moveToFirst()) {
                                        do {
                                            int cindex = cursor.getColumnIndex(SOCIAL_CONTACT_ID);
                                            String recognizeid = cursor.getString(cindex);

                                            int findex = cursor.getColumnIndex(SOCIAL_FACE_ID);
                                            String fid = cursor.getString(findex);
                                            // The id list and the contact list of a row are both
                                            // written by saveToDatabase, so their positions line
                                            // up. Example: ids "faceid_3,faceid_7," and contacts
                                            // "socialnull,42," give contact "42" for faceid_7.
                                            // String.split drops the empty piece after the
                                            // trailing comma.
                                            String facearray[] = fid.split(",");
                                            String recognizearray[] = recognizeid.split(",");
                                            for(int j = 0; !bfounddata && j < facearray.length; j++) {
                                                if(facearray[j].equals(faceId)
                                                        && !SOCIAL_INVALID_STRING.equals(recognizearray[j])) {
                                                    mRecognizeContactId.add(recognizearray[j]);
                                                    bfounddata = true;
                                                    break;
                                                }
                                            }
                                        } while(!bfounddata && cursor.moveToNext());
                                        if(!bfounddata) {
                                            mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                        }
                                        cursor.close();
                                    } else{
                                        mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                        if(null != cursor) {
                                            cursor.close();
                                        }
                                    }
                                }
                            } while(!bFindFace && cursorfaceid.moveToPrevious());

                            // No stored face reached the threshold, so this face gets a new id, a
                            // feature file and a face-count entry.
                            if(!bFindFace) {
                                int nFaceId = saveFaceFeature(face1, (int)faceRefFeatureSize);
                                Log.e(TAG, "face recognition fail and save this feature nFaceId:" + nFaceId);
                                mFaceIdList.add(buildFaceIdString(nFaceId));
                                mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                GalleryProvider.insertFaceCountData(mActivity, buildFaceIdString(nFaceId));
                            }

                        } else {
                            // This branch runs when the face-count cursor is null or empty: ids 0
                            // to registerFaceNumber-1 are tried directly, and ids that have no
                            // feature file load a null feature.
                            boolean bfindface = false;
                            // The loop stops at the first id whose score reaches the threshold.
                            for(int j = 0; j < registerFaceNumber && !bfindface; j++) {

                                FaceFeature face2 = new FaceFeature();
                                loadRegisteredFaceFeature(j, face2);
                                mFaceRecognition.AFR_SetRefFaceFeature(face2.mFeature, face2.mFeatureSize);
                                mFaceRecognition.AFR_SetProbFaceFeature(face1, faceRefFeatureSize);
                                mFaceRecognition.AFR_FacePairMatching(mArcsoftMemMgrAFR);
                                float smileScore = mFaceRecognition.AFR_GetSmileScore();
                                Log.i(TAG, "AFR_GetSmileScore smileScore:" + smileScore);

                                if(smileScore >= FACE_RECOGNITION_THRESHOLD) {
                                    Log.i(TAG, "face recognition success:" + smileScore + " j:" + j + " i:" + i);
                                    mFaceIdList.add(buildFaceIdString(j));
                                    bfindface = true;

                                    GalleryProvider.updateFaceCountData(mActivity, buildFaceIdString(j));

                                    boolean bfounddata = false;

                                    Cursor cursor = queryBaseFaceId(mActivity, j);
                                    if(null != cursor && cursor.moveToFirst()) {
                                        do {
                                            int cindex = cursor.getColumnIndex(SOCIAL_CONTACT_ID);
                                            String recognizeid = cursor.getString(cindex);

                                            int findex = cursor.getColumnIndex(SOCIAL_FACE_ID);
                                            String fid = cursor.getString(findex);
                                            String facearray[] = fid.split(",");
                                            String recognizearray[] = recognizeid.split(",");
                                            for(int k = 0; !bfounddata && k < facearray.length; k++) {
                                                if(facearray[k].equals(buildFaceIdString(j))
                                                        && !SOCIAL_INVALID_STRING.equals(recognizearray[k])) {
                                                    mRecognizeContactId.add(recognizearray[k]);
                                                    bfounddata = true;
                                                    break;
                                                }
                                            }
                                        } while(!bfounddata && cursor.moveToNext());
                                        if(!bfounddata) {
                                            mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                        }
                                        cursor.close();
                                    } else{
                                        mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                        if(null != cursor) {
                                            cursor.close();
                                        }
                                    }
                                }
                            }

                            if(!bfindface) {
                                int nFaceId = saveFaceFeature(face1, (int)faceRefFeatureSize);
                                Log.e(TAG, "face recognition fail and save this feature nFaceId:" + nFaceId);
                                mFaceIdList.add(buildFaceIdString(nFaceId));
                                mRecognizeContactId.add(SOCIAL_INVALID_STRING);
                                GalleryProvider.insertFaceCountData(mActivity, buildFaceIdString(nFaceId));
                            }
                        }
                        cursorfaceid.close();
                    }
                }
            }

            Log.i(TAG, "doFaceRecognition done");
        } else {
            Log.i(TAG, "doFaceRecognition havn't detect face");
        }


    }

    /**
     * Compared with a float score, so 0.6 is promoted to double; a score equal to the threshold
     * counts as a match.
     */
    private static final double FACE_RECOGNITION_THRESHOLD = 0.6;

    /**
     * Creates the recognition engine with a 2 MiB (2,097,152 byte) memory pool; the return code is
     * only logged.
     */
    private void initFaceRecognitionEngine(int width, int height) {
        mFaceRecognition = new ArcSoftFaceRecognition();
        long memsize = 2 * 1024 * 1024;
        mArcsoftMemMgrAFR =  mFaceRecognition.MMemMgrCreate(memsize);

        int ret = mFaceRecognition.AFR_InitialEngine(mArcsoftMemMgrAFR);
        Log.i(TAG, "init face recognition done ret:" + ret);
    }

    private void releaseFaceRecognitionEngine() {
        if (mFaceRecognition != null) {
            Log.i(TAG, "releaseFaceRecognitionEngine");
            // As with tracking, the engine is uninitialized before its pool is destroyed.
            int ret = mFaceRecognition.AFR_UninitialEngine(mArcsoftMemMgrAFR);
            mFaceRecognition.MMemMgrDestroy(mArcsoftMemMgrAFR);

            mFaceRecognition = null;
            mArcsoftMemMgrAFR = 0;
            Log.i(TAG, "releaseFaceRecognitionEngine ret:" + ret);
        }
    }


    /***
     * Smile Detection
     ***/

    public boolean doSmileDetect(Uri uri, int width, int height) {

        // Returns true only when smile detection returns 0 and reports at least one smile. A null
        // URI or a non-positive size is rejected before any engine work, and any read failure, a
        // non-JPEG source included, returns false.
        Log.i(TAG, "doSmileDetect width:" + width + " height:" + height + " uri:" + uri);
        if(!SOCIAL_FEATURE_ON) {
            Log.e(TAG, "doSmileDetect,social feature is off, just return");
            return false;
        }

        if(null == uri || width <= 0 || height <= 0) {
            Log.e(TAG, "doSmileDetect input invalid");
            return false;
        }

        boolean smilefinded = false;
        byte[] data = null;
        try {
            // Throwable is caught as well, so errors thrown while reading or converting, such as
            // an OutOfMemoryError on a large image, also end in false.
            data = readBytes(uri, width, height);
        } catch (Exception e) {
            Log.e(TAG, "doSmileDetect readBytes error:" + e);
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "doSmileDetect readBytes Throwable: " + t);
            return false;
        }
        if (null == data) {
            return false;
        }

        int nFace = 0;
        long[] faceRects = null;
        long[] faceOris = null;

        // Besides counting faces, doFaceTracking replaces mFaceOrien and appends to mFaceCoord.
        nFace = doFaceTracking(data, width, height);
        if (nFace > 0) {// declare inputs
            faceOris = new long[nFace];
            faceRects = new long[nFace*4];
            for (int i = 0; i < nFace; i++) {
                // The boxes are copied out before the tracking engine is released below, because
                // the release nulls mArcsoftFaceTracking.
                long[] faceRect = mArcsoftFaceTracking.AFT_GetFaceRect(i);

                faceOris[i] = mArcsoftFaceTracking.AFT_GetFaceOrient();
                for (int j = 0; j < 4; j++) {
                    faceRects[i*4+j] = faceRect[j];
                }
            }
        }

        // The tracking pool is freed before the smile engine creates its own pool, so the two are
        // not held at the same time.
        releaseFaceTrackingEngine();

        if(nFace <= 0) {
            Log.i(TAG, "doSmileDetect havn't find face");
            Log.i(TAG, "doSmileDetect end");

            return false;
        }
        // Created lazily but released at the end of this method, so each call builds a new smile
        // engine.
        if (mArcSoftSmileDetection == null) {//lazy initial
            initSmileDetectionEngine();
        }

        mArcSoftSmileDetection.ASSD_SetInputImage(2050,
                                  width, height,
                                  width, width,
                                  0,0, data, width*height, 0,0);
        mArcSoftSmileDetection.ASSD_SetFaceInput(faceRects, faceOris, nFace);
        int result = mArcSoftSmileDetection.ASSD_SmileDetect(0, 0);
        int smilenum = (int)mArcSoftSmileDetection.ASSD_GetSmileNumber();
        // The first smile's box is read whatever the result, and it is used only in the log line.
        long[] smileRect = mArcSoftSmileDetection.ASSD_GetSmileRectArray(0);

        if(result == 0 && smilenum > 0) {
            smilefinded = true;
            Log.i(TAG, "detect smile success number:" + smilenum + "  rect left:" + smileRect[0] + " top:"
                    + smileRect[1] + " right:" + smileRect[2] + " bottom:" + smileRect[3]);
        }

        // The tracking engine was already released above, so this call finds it null and does
        // nothing.
        releaseFaceTrackingEngine();
        releaseSmileDetectionEngine();

        Log.i(TAG, "doSmileDetect end");
        return smilefinded;
    }

    private void initSmileDetectionEngine() {
        Log.i(TAG, "initSmileDetectionEngine begin");
        mArcSoftSmileDetection = new ArcSoftSmileDetection();
        long memsize = 2 * 1024 * 1024;
        // The smile engine gets a 2 MiB memory pool of its own.
        mArcsoftMemMgrSD = mArcSoftSmileDetection.MMemMgrCreate(memsize);
        int ret = mArcSoftSmileDetection.ASSD_InitSmileEngine(mArcsoftMemMgrSD);

        Log.i(TAG, "init smile detection done ret:" + ret);
    }

    private void releaseSmileDetectionEngine() {
        if (mArcSoftSmileDetection != null) {
            Log.i(TAG, "releaseSmileDetectionEngine mArcsoftMemMgrSD:"+mArcsoftMemMgrSD);
            // Unlike the tracking and recognition engines, the smile engine is uninitialized
            // without passing the handle.
            int ret = mArcSoftSmileDetection.ASSD_UninitSmileEngine();
            mArcSoftSmileDetection.MMemMgrDestroy(mArcsoftMemMgrSD);

            mArcSoftSmileDetection = null;
            mArcsoftMemMgrSD = 0;
            Log.i(TAG, "releaseSmileDetectionEngine ret:" + ret);
        }
    }

    /***
     * blink Detection
     ***/

    public boolean doBlinkDetect(Uri uri, int width, int height) {
        // Returns true when any eye is flagged below 1, or when detection succeeds but finds no
        // eyes at all. It returns false when the feature is off, the input is invalid or
        // unreadable, no face is found, or detection returns nonzero.
        Log.i(TAG, "doBlinkDetect width:" + width + " height:" + height + " uri:" + uri);
        if(!SOCIAL_FEATURE_ON) {
            Log.e(TAG, "doBlinkDetect,social feature is off, just return");
            return false;
        }

        if(null == uri || width <= 0 || height <= 0) {
            Log.e(TAG, "doBlinkDetect input invalid");
            return false;
        }

        byte[] data = null;
        try {
            data = readBytes(uri, width, height);
        } catch (Exception e) {
            Log.e(TAG, "doSmileDetect readBytes error:" + e);
            return false;
        } catch (Throwable t) {
            Log.e(TAG, "doSmileDetect readBytes Throwable: " + t);
            return false;
        }
        if (null == data) {
            return false;
        }

        int nFace = 0;
        long[] faceRects = null;
        long[] faceOris = null;

        // Same preparation as doSmileDetect: track, copy the boxes and orientations, then free the
        // tracking engine before creating the blink engine.
        nFace = doFaceTracking(data, width, height);
        if (nFace > 0) {// declare inputs
            faceOris = new long[nFace];
            faceRects = new long[nFace*4];
            for (int i = 0; i < nFace; i++) {
                long[] faceRect = mArcsoftFaceTracking.AFT_GetFaceRect(i);
                faceOris[i] = mArcsoftFaceTracking.AFT_GetFaceOrient();
                Log.i(TAG, "face ori:" + (int)faceOris[i] + " i:" + i);

                for (int j = 0; j < 4; j++) {
                    faceRects[i*4+j] = faceRect[j];
                }
            }
        }

        releaseFaceTrackingEngine();

        Log.i(TAG, "doBlinkDetect nFace:" + nFace);
        boolean isclose = false;
        if(nFace <= 0) {
            Log.i(TAG, "doBlinkDetect havn't find face");
            Log.i(TAG, "doBlinkDetect end");
            return false;
        }
        if (mArcSoftBlinkDetection == null) {// lazy initial
            initBlinkDetectionEngine();
        }

        mArcSoftBlinkDetection.ASBD_SetInputImage(2050,
                                    width, height,
                                    width, width,
                                    0, 0, data, width*height, 0, 0);
        Log.i(TAG, "do blink detect");
        mArcSoftBlinkDetection.ASBD_SetFaceInput(faceRects, faceOris, nFace);
        int result = mArcSoftBlinkDetection.ASBD_BlinkDetect(0, 0);
        int eyenum = (int)mArcSoftBlinkDetection.ASBD_GetEyeNumber();

        // The loop does not stop at the first closed eye: every eye is logged. For example, flags
        // 1 and 0 on two eyes give true.
        if(result == 0 && eyenum > 0) {
            Log.i(TAG, "detect blink success eyeNum:" + eyenum);
            for(int i = 0; i < eyenum; i++) {
                Log.i(TAG, "blink ASBD_GetFlagArray ");
                int eyeflag = (int)mArcSoftBlinkDetection.ASBD_GetFlagArray(i);

                long[] eyerect = mArcSoftBlinkDetection.ASBD_GetEyeRectArray(i);
                Log.i(TAG, "detect blink success eyeFlag:" + eyeflag + " i:" + i + "Rect left:" + eyerect[0]
                        + " top:" + eyerect[1] + " right:" + eyerect[2] + " bottom:" + eyerect[3]);
                if (eyeflag < 1) {
                    isclose = true;
                    Log.i(TAG, "Find blink i: eyeFlag:" + eyeflag);
                }
            }
            Log.i(TAG, "Find eye");
        } else if(result == 0 && eyenum == 0) {
            isclose = true;
            Log.i(TAG, "Can't find eye");
        } else {
            Log.i(TAG, "Can't find eye");
        }

        // Already released before the blink engine was created, so this is a no-op.
        releaseFaceTrackingEngine();
        releaseBlinkDetectionEngine();
        Log.i(TAG, "doBlinkDetect end");

        return isclose;
    }

    /**
     * The blink engine gets a 2 MiB memory pool; the return code is only logged.
     */
    private void initBlinkDetectionEngine() {
        mArcSoftBlinkDetection = new ArcSoftBlinkDetection();
        long memsize = 2 * 1024 * 1024;
        mArcsoftMemMgrBD = mArcSoftBlinkDetection.MMemMgrCreate(memsize);
        int ret = mArcSoftBlinkDetection.ASBD_InitBlinkEngine(mArcsoftMemMgrBD);

        Log.i(TAG, "init blink detection done ret:" + ret);
    }

    private void releaseBlinkDetectionEngine() {
        if (mArcSoftBlinkDetection != null) {
            Log.i(TAG, "releaseBlinkDetectionEngine mArcsoftMemMgrBD:" + mArcsoftMemMgrBD);
            int ret = mArcSoftBlinkDetection.ASBD_UninitBlinkEngine();
            mArcSoftBlinkDetection.MMemMgrDestroy(mArcsoftMemMgrBD);

            mArcsoftMemMgrBD = 0;
            mArcSoftBlinkDetection = null;
            Log.i(TAG, "releaseBlinkDetectionEngine ret:" + ret);
        }
    }


    /**
     * Filled by loadRegisteredFaceFeature: the raw feature bytes and their size, the size being
     * taken from the file name.
     */
    private class FaceFeature {
        public int mFeatureSize = 0;
        public byte[] mFeature = null;
    }

    /**
     * Finds the file whose name carries index, and fills face1 with its bytes and with the size
     * taken from the name. When the directory or the file is missing, face1 keeps a null feature
     * and size 0.
     */
    private void loadRegisteredFaceFeature(int index, FaceFeature face1) {
        int size = 0;
        byte[] faceFeature = null;

        // The directory is fixed, so only feature files written by saveFaceFeature are found here.
        File fileDir = new File(SOCIALTAG_FEATURE_FILE_DIR);
        if(fileDir.exists() && fileDir.isDirectory()) {
            int faceid = 0;
            // listFiles returns no particular order, so when two files carry the same id the first
            // one listed is used.
            File[] files = fileDir.listFiles();
            int i = 0;
            for(i = 0; i < files.length; i++) {
                // Files outside the naming scheme give -1, which never equals a non-negative
                // index.
                faceid = getFaceIdFromFileName(files[i].getPath());
                if(index == faceid) {
                    size = getFeatureSizeFromFileName(files[i].getPath());
                    Log.i(TAG, "find the match file:" + files[i].getPath());
                    break;
                }
            }
            // No match returns before the final assignments, so face1 keeps its initial values;
            // every caller passes a freshly created FaceFeature.
            if(i == files.length) {
                return;
            }

            faceFeature = new byte[size];

            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(files[i].getPath());
                // A single read call is made and a short read is not retried.
                fileInputStream.read(faceFeature, 0, size);
            } catch(Exception e) {
                Log.e(TAG, "fail to read face feature:" + e);
            } finally {
                // Make sure to close the file.
                try {
                    fileInputStream.close();
                } catch(Exception e2) {
                }
            }
        }

        face1.mFeature = faceFeature;
        face1.mFeatureSize = size;
    }

    /**
     * The id is taken from the counter before the write, so it is used up even when writing fails,
     * and it is returned either way. The directory is created on first use, and the file name
     * records both the id and the number of bytes written.
     */
    private int saveFaceFeature(byte[] face, int featuresize) {
        Log.i(TAG, "saveFaceFeature");

        int nFaceId = createFaceId();

        FileOutputStream fos = null;
        try {
            File fileDir = new File(SOCIALTAG_FEATURE_FILE_DIR);
            if(!fileDir.exists()){
                Log.i(TAG, "dir isn't exist");
                fileDir.mkdirs();
            }

            // For example, id 12 with 1032 bytes gives ".../SocialTagFeature_12_1032".
            String fileName = createFileName(nFaceId, featuresize);
            fos = new FileOutputStream(fileName);
            fos.write(face, 0, featuresize);
            Log.i(TAG, "nFaceId=" + nFaceId);

        } catch (Exception e) {
            Log.e(TAG, "fail to save face feature:" + e);

        } finally {
            // Make sure to close the file.
            try {
                fos.close();
            } catch (Exception e2) {
            }
        }

        return nFaceId;
    }

    /**
     * Returns the stored counter (0 if unset) and stores counter+1 with a synchronous commit: the
     * first call returns 0 and leaves 1. The read and the write are two separate steps with no
     * lock between them.
     */
    private int createFaceId() {
        SharedPreferences pref = mActivity.getSharedPreferences(SOCIALTAG_FACE_ID_PREF, Context.MODE_PRIVATE);
        int nFaceId = pref.getInt(SOCIALTAG_FACE_ID, 0);
        Log.i(TAG, "createFaceId get nFaceId:" + nFaceId);

        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(SOCIALTAG_FACE_ID, nFaceId+1);
        editor.commit();
        return nFaceId;
    }

    /**
     * Reads the same counter without changing it: after ids 0 to 4 have been handed out it returns
     * 5.
     */
    private int getRegisterdFaceNumber() {
        SharedPreferences pref = mActivity.getSharedPreferences(SOCIALTAG_FACE_ID_PREF, Context.MODE_PRIVATE);
        int nFaceId = pref.getInt(SOCIALTAG_FACE_ID, 0);
        return nFaceId;
    }

    private String createFileName(int faceId, int featureSize) {
        /*FileName Convention:
        SocialTagFeature_nFaceId_FeatureSize
        */

        String filename = SOCIALTAG_FEATURE_FILE_NAME_PREFIX + "_"
                + Integer.toString(faceId) + "_" + Integer.toString(featureSize);
        return filename;
    }

    /**
     * Works on the full path, which contains no underscore before the prefix. For
     * ".../SocialTagFeature_12_1032" the text between the first and the last underscore is "12".
     * Paths not starting with the prefix give -1, and a non-numeric id part throws
     * NumberFormatException.
     */
    private static int getFaceIdFromFileName(String path) {
        int id = -1;
        int faceIdIndex = path.indexOf("_") + 1;
        int featureSizeIndex = path.lastIndexOf("_") + 1;
        if(isFaceFeatureFile(path)) {
            String idstring = path.substring(faceIdIndex, featureSizeIndex-1);
            id = Integer.parseInt(idstring);
        }

        return id;
    }

    private static boolean isFaceFeatureFile(String path) {
        // The full path must start with the prefix followed by "_".
        return path.startsWith(SOCIALTAG_FEATURE_FILE_NAME_PREFIX + "_");
    }

    /**
     * Takes the text after the last underscore: ".../SocialTagFeature_12_1032" gives 1032.
     */
    private int getFeatureSizeFromFileName(String path) {
        int featureSizeIndex = path.lastIndexOf("_") + 1;
        String sizestring = path.substring(featureSizeIndex);
        int size = Integer.parseInt(sizestring);
        return size;
    }

    /**
     * Scans the feature directory for a file carrying faceId. When none exists, it clears the
     * social data of every image through cleanAllFaceData before returning false, so a single
     * missing file makes all images count as unscanned.
     */
    private static boolean isFaceFeatureFileExist(Activity activity, int faceId) {
         boolean exist = false;

         File fileDir = new File(SOCIALTAG_FEATURE_FILE_DIR);
         if(fileDir.exists() && fileDir.isDirectory()) {
             int faceid = 0;
             File[] files = fileDir.listFiles();
             int i = 0;
             for(i = 0; i < files.length; i++) {
                 faceid = getFaceIdFromFileName(files[i].getPath());
                 if(faceId == faceid) {
                     exist = true;
                     break;
                 }
             }
         }

         Log.i(TAG, "isFaceFeatureFileExist:" + exist);

         if(!exist) {
             cleanAllFaceData(activity);
         }

         return exist;
    }

    /**
     * Queries the scanned rows only to loop over them. Each pass issues an update with a null
     * selection on the whole external images collection, so the social columns of every row are
     * emptied, not only those of the cursor's current row.
     */
    private static void cleanAllFaceData(Activity activity) {
        Log.i(TAG, "cleanAllFaceData");

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String mGalleryImageProjection[] = {
                SOCIAL_FACE_NUM,SOCIAL_CONTACT_ID,SOCIAL_FACE_ID,
                SOCIAL_FACERECT_LEFT,SOCIAL_FACERECT_TOP,SOCIAL_FACERECT_RIGHT,
                SOCIAL_FACERECT_BOTTOM,SOCIAL_FACE_ORIENTATION,SOCIAL_ISSCANNED
        };
        String selection = null;
        String[] selectionArgs = null;
        selection = SOCIAL_ISSCANNED + "=" + SOCIAL_ISSCANNED_TRUE;

        Cursor cursor = activity.getContentResolver().query(uri,            // Use the default content URI for the provider.
                mGalleryImageProjection,       // Return the cloumn in the projection.
                selection,                     // Either null of the '?'.
                selectionArgs,                 // Either null or the contents of the ? (s).
                null);

        if(null != cursor && cursor.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                String facerect_left = "";
                String facerect_top = "";
                String facerect_right = "";
                String facerect_bottom = "";
                String contactId = "";
                String faceIdString = "";
                String faceOriString = "";
                values.put(SOCIAL_FACERECT_LEFT, facerect_left);
                values.put(SOCIAL_FACERECT_TOP, facerect_top);
                values.put(SOCIAL_FACERECT_RIGHT, facerect_right);
                values.put(SOCIAL_FACERECT_BOTTOM, facerect_bottom);
                values.put(SOCIAL_CONTACT_ID, contactId);
                values.put(SOCIAL_FACE_ID, faceIdString);
                values.put(SOCIAL_FACE_ORIENTATION, faceOriString);
                values.put(SOCIAL_FACE_NUM, 0);
                // With the flag reset, isScanned reports false and the next doSocialScan processes
                // the image again.
                values.put(SOCIAL_ISSCANNED, SOCIAL_ISSCANNED_FALSE);
                activity.getContentResolver().update(uri, values,null,null);
            }while(cursor.moveToNext());
        }

        if(cursor != null) {
            cursor.close();
        }
    }


    /**
     * Reads the whole stream into memory in 1 KiB chunks, closing the input even when a read
     * throws. Non-JPEG data gives null, and an empty stream throws ArrayIndexOutOfBoundsException
     * at the marker check, which the callers catch as an unreadable image.
     */
    private byte[] readBytes(Uri uri, int width, int height) throws IOException {
        Log.i(TAG, "readBytes image id:" + mId);

        long startReadTime = System.currentTimeMillis();
        InputStream inputStream = mActivity.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }

        byte[] data = byteBuffer.toByteArray();

        byteBuffer.close();

        long costTime = System.currentTimeMillis() - startReadTime;
        Log.i(TAG, "readBytes end cost time:" + costTime);

        Log.i(TAG, "readBytes call jpegToYuv data:" + data);
        // JPEG SOI marker
        if(data[0] == (byte)0xff && data[1] == (byte)0xd8) {
            data = jpegToYuv(data, width, height);
        } else {
            Log.i(TAG, "readBytes data is not jpeg");
            data = null;
        }

        return data;
    }

    /**
     * Returns null for empty input. The converter is created once and kept for the life of the
     * instance, and the width and height passed in are the MediaStore values, not those decoded
     * from the JPEG.
     */
    public byte[] jpegToYuv( byte[] jpegData, int width, int height) {

        if(jpegData.length == 0){
            return null;
        }

        if (mArcSoftJpeg2yuv == null) {
            mArcSoftJpeg2yuv = new ArcSoftJpeg2yuv();
        }

        byte out_image[] = mArcSoftJpeg2yuv.jpeg2yuv(width, height,2,jpegData);
        return out_image;
    }

    /**
     * Joins the result lists into comma-terminated strings, one entry per face: two faces give a
     * left column such as "10,200,". It writes them to mUri with the face count and marks the row
     * scanned, so an image with no faces is stored with empty strings and count 0 and is not
     * scanned again. Each list must hold at least mFaceNum entries (mFaceCoord four per face);
     * otherwise get() throws, which doSocialScan catches.
     */
    private void saveToDatabase() {
        Log.i(TAG, "saveToDatabase");

        ContentValues values = new ContentValues();
        String facerect_left = "";
        String facerect_top = "";
        String facerect_right = "";
        String facerect_bottom = "";
        String contactId = "";
        String faceIdString = "";
        String faceOriString = "";

        for (int i = 0; i < mFaceNum; i++) {
            facerect_left += (mFaceCoord.get(i*4).toString() + SOCIAL_SPLIT);
            facerect_top += (mFaceCoord.get(i*4+1).toString() + SOCIAL_SPLIT);
            facerect_right += (mFaceCoord.get(i*4+2).toString() + SOCIAL_SPLIT);
            facerect_bottom += (mFaceCoord.get(i*4+3).toString() + SOCIAL_SPLIT);
            contactId += (mRecognizeContactId.get(i) + SOCIAL_SPLIT);
            faceOriString += (String.valueOf(mFaceOrien[i]) + SOCIAL_SPLIT);
            faceIdString += (mFaceIdList.get(i) + SOCIAL_SPLIT);
        }

        values.put(SOCIAL_FACERECT_LEFT, facerect_left);
        values.put(SOCIAL_FACERECT_TOP, facerect_top);
        values.put(SOCIAL_FACERECT_RIGHT, facerect_right);
        values.put(SOCIAL_FACERECT_BOTTOM, facerect_bottom);
        values.put(SOCIAL_CONTACT_ID, contactId);
        values.put(SOCIAL_FACE_ID, faceIdString);
        values.put(SOCIAL_FACE_ORIENTATION, faceOriString);
        values.put(SOCIAL_FACE_NUM, mFaceNum);
        values.put(SOCIAL_ISSCANNED, SOCIAL_ISSCANNED_TRUE);
        mActivity.getContentResolver().update(mUri, values ,null,null);

        // This second query only logs the stored left and top strings; it changes nothing.
        Cursor cursor = mActivity.getContentResolver().query(mUri,
            null, null,null,null);
        if (null != cursor) {
            while(cursor.moveToNext()) {
                String xstr = cursor.getString(cursor.getColumnIndex(SOCIAL_FACERECT_LEFT));
                String ystr = cursor.getString(cursor.getColumnIndex(SOCIAL_FACERECT_TOP));
                Log.i(TAG, "saveToDatabase xstr:" + xstr + " ystr:" + ystr);
            }
            cursor.close();
        } else {
            Log.i(TAG, "saveToDatabase cursor is null");
        }
    }

    /***
     * Static Utility Method
     ***/
    public static final String SOCIALTAG_FACE_ID = "socialtag_face_id";
    public static final String SOCIALTAG_FACE_ID_PREF = "socialtag_face_id_pref";
    /**
     * The feature directory is an absolute path inside the app's data directory.
     */
    public static final String SOCIALTAG_FEATURE_FILE_DIR = "/data/data/com.melrolia.gallery/files";
    /**
     * The prefix is a full path, because getFaceIdFromFileName and isFaceFeatureFile parse the
     * full paths that listFiles returns.
     */
    public static final String SOCIALTAG_FEATURE_FILE_NAME_PREFIX = "/data/data/com.melrolia.gallery/files/SocialTagFeature";

    /**
     * Passed as the option argument when the tracking engine is initialized.
     */
    public static final int FACE_TRACKING_SCALE = 16;

    /**
     * Strips the prefix by its length alone, without checking it: "faceid_12" gives 12 and
     * "faceid_-1" gives -1. A null or empty string gives -1, and other text such as "socialnull"
     * throws NumberFormatException.
     */
    public static int parseFaceId(String faceIdStr) {
        int faceId = -1;
        if(null != faceIdStr && !faceIdStr.equals("")) {
            String id = faceIdStr.substring(SOCIAL_FACEID_PREFIX.length());
            faceId = Integer.parseInt(id);
        }

        return faceId;
    }

    /**
     * Inverse of parseFaceId: 5 gives "faceid_5".
     */
    public static String buildFaceIdString(int faceId) {
        String faceIdStr = SOCIAL_FACEID_PREFIX + faceId;
        return faceIdStr;
    }

    /***
     *Social Tag DB
     ***/
    public static final String SOCIAL_NULL_STRING = "";
    /**
     * These strings are the column names that are read and written, so changing one stops existing
     * rows from being read.
     */
    public static final String SOCIAL_ISSCANNED = "social_isscanned";
    public static final int SOCIAL_ISSCANNED_FALSE = 0;
    public static final int SOCIAL_ISSCANNED_TRUE = 1;
    public static final int SOCIAL_CONTACTID_ME = -2;
    public static final String SOCIAL_TAG_ME = "Me";
    /**
     * Placeholder stored in the contact list for a face that has no contact.
     */
    public static final String SOCIAL_INVALID_STRING = "socialnull";
    public static final int SOCIAL_INVALID_INT = -1;
    public static final String SOCIAL_FACE_ID = "social_faceid";
    /**
     * Every stored list ends with this separator after its last entry.
     */
    public static final String SOCIAL_SPLIT = ",";
    public static final String SOCIAL_CONTACT_ID = "social_contactid";
    public static final String SOCIAL_FACERECT_LEFT = "socail_facerect_left";
    public static final String SOCIAL_FACERECT_TOP = "socail_facerect_top";
    public static final String SOCIAL_FACERECT_RIGHT = "socail_facerect_right";
    public static final String SOCIAL_FACERECT_BOTTOM = "socail_facerect_bottom";
    public static final String SOCIAL_FACE_ORIENTATION = "social_face_orientation";
    public static final String SOCIAL_FACE_NUM = "social_face_num";
    public static final String SOCIAL_FACEID_PREFIX = "faceid_";
    public static final String ISFAVORITE = "isfavorite";

    /**
     * Releases both engines first, so the next image gets engines sized for its own dimensions,
     * then returns early when isScanned reports the image as done. Only JPEG rows with each side
     * between 64 and 5000 pixels and an integer aspect quotient of at most 5 are processed; read
     * or processing failures leave the row unmarked so that it is tried again later.
     */
    public void doSocialScan(Uri uri) {
        if(!SOCIAL_FEATURE_ON) {
            Log.e(TAG, "doSocialScan,social feature is off, just return");
            return;
        }
        Log.i(TAG, "doSocialScan beign uri:" + uri);

        releaseFaceTrackingEngine();
        releaseFaceRecognitionEngine();

        mUri = uri;
        assert(null != mUri);
        if(isScanned(mUri, mActivity)) {
            Log.i(TAG, "doSocialScan is scanned,just return");
            return;
        }

        Cursor cursor = null;
        String[] projection2 = {
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT,
                MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        cursor = mActivity.getContentResolver().query(uri,
            projection2, null,null,null);

        if (null != cursor && cursor.moveToFirst()) {
            String mimetype = null;

            try {
                // The columns are read as strings and parsed, and any failure closes the cursor
                // and abandons the scan.
                mId = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                mWidth = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH)));
                mHeight = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT)));
                mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
            } catch (Exception e) {
                Log.e(TAG, "doSocialScan get data exception: " + e);
                cursor.close();
                return;
            }

            // The quotients are integer divisions: 2999x500 gives 5 and passes, 3000x500 gives 6
            // and fails, 64x5000 gives 78 and fails.
            if("image/jpeg".equals(mimetype) && mWidth >= 64
                    && mHeight >= 64
                    && mWidth <= 5000
                    && mHeight <= 5000
                    && mWidth/mHeight <= 5
                    && mHeight/mWidth <= 5) {

                try {
                    mImageOrientation = Integer.parseInt(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION)));
                } catch (Exception e) {
                    Log.e(TAG, "doSocialScan get image orientation fail,set to 0");
                    mImageOrientation = 0;
                }

                cursor.close();

                //clear old data
                mFaceIdList.clear();
                // The results of the previous image are dropped so that the lists start empty and
                // line up with this image's faces.
                mRecognizeContactId.clear();
                mFaceCoord.clear();

                mFaceNum = 0;
                mFaceOrien = null;

                assert(mWidth > 0);
                assert(mHeight > 0);

                byte[] data = null;
                try {
                    // A read failure leaves data null, so nothing is written and the row stays
                    // unscanned.
                    data = readBytes(mUri, mWidth, mHeight);
                } catch (Exception e) {
                    Log.e(TAG, "doSocialScan readBytes Exception: " + e);
                } catch (Throwable t) {
                    Log.e(TAG, "doSocialScan readBytes Throwable: " + t);
                }

                if (null != data) {
                    try {
                        // The engines are released before saving, and any Exception raised during
                        // recognition or saving skips the write, which leaves the image to be
                        // scanned again.
                        doFaceRecognition(data, mWidth, mHeight);
                        releaseFaceTrackingEngine();
                        releaseFaceRecognitionEngine();
                        saveToDatabase();
                    } catch(Exception e) {
                        Log.e(TAG, "doSocialScan error:" +e);
                    }
                }

                Log.i(TAG, "doSocialScan end");
            } else {
                Log.e(TAG, "doSocialScan,the image is invalid, just return mWidth:"
                                           + mWidth + " mHeight:" + mHeight);
                cursor.close();
            }
        } else {
            Log.e(TAG, "cursor invalid");
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Returns false for a missing row, a non-JPEG image or a failed query. Otherwise the answer is
     * the social_isscanned flag, subject to the feature-file check below.
     */
    public static boolean isScanned(Uri uri, Activity activity) {
        boolean isscanned = false;
        String[] thumbRequestProj = {
                MediaStore.Images.ImageColumns.MIME_TYPE
        };
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(uri, thumbRequestProj,
                    null,null,null);
            if (null == cursor || !cursor.moveToFirst()) {
                if (null != cursor) {
                    cursor.close();
                }
                return isscanned;
            }
        } catch (Exception e) {
            Log.e(TAG, "isScanned() query mime_type exception: " + e);
            return isscanned;
        }

        String mimetype = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
        cursor.close();

        if(!"image/jpeg".equals(mimetype)) {
            return isscanned;
        }

        String[] mGalleryImageProjection = {
                SOCIAL_ISSCANNED,SOCIAL_FACE_ID,SOCIAL_FACE_NUM
        };

        try {
            cursor = activity.getContentResolver().query(uri,            // Use the default content URI for the provider.
                      mGalleryImageProjection,       // Return the cloumn in the projection.
                      null,                     // Either null of the '?'.
                      null,                 // Either null or the contents of the ? (s).
                      null);

            // When the row cannot be read, isscanned stays false.
            if (null != cursor && cursor.moveToFirst()) {
                int scannedindex = cursor.getColumnIndex(SOCIAL_ISSCANNED);
                int scanned = cursor.getInt(scannedindex);
                if(SOCIAL_ISSCANNED_TRUE == scanned) {
                    isscanned = true;
                } else {
                    isscanned = false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "isScanned() query face exception: " + e);
            return false;
        }

        // Only the first facenum entries of the stored id list are checked. Each one, except the
        // -1 of a face whose feature extraction failed, needs a feature file on disk, otherwise
        // the image counts as unscanned and all face data is cleared as a side effect.
        if(isscanned) {
            int faceidindex = cursor.getColumnIndex(SOCIAL_FACE_ID);
            String faceIdString = cursor.getString(faceidindex);
            int facenumindex = cursor.getColumnIndex(SOCIAL_FACE_NUM);

            int facenum = cursor.getInt(facenumindex);
            if(facenum > 0) {
                String[] strArray = faceIdString.split(",");
                for(int i = 0; i < facenum; i++) {
                    int faceid = parseFaceId(strArray[i]);
                    if(SOCIAL_INVALID_INT != faceid && !isFaceFeatureFileExist(activity, faceid)) {
                        isscanned = false;
                        break;
                    }
                }
            }
        }

        if(cursor != null) {
            cursor.close();
        }
        return isscanned;
    }

    /**
     * Only the prefix is checked: "faceid_12" and "faceid_abc" are both valid, while null, "" and
     * "socialnull" are not.
     */
    public static boolean isValidFaceId(String faceIdStr) {
        boolean isvalid = false;

        if(null != faceIdStr && !faceIdStr.equals("")
           && !faceIdStr.equals(SOCIAL_INVALID_STRING)) {
            isvalid = faceIdStr.startsWith(SOCIAL_FACEID_PREFIX);
        }

        return isvalid;
    }

    /**
     * Converts the numeric id to its "faceid_N" form and delegates to the string overload.
     */
    public static Cursor queryBaseFaceId(Activity activity, int faceId) {
        return queryBaseFaceId(activity, buildFaceIdString(faceId));
    }
    public static Cursor queryBaseFaceId(Activity activity, String faceId) {
        // The added separator stops a prefix match: the pattern "%faceid_3,%" matches "faceid_3,"
        // but not "faceid_31,".
        String faceIdStr = faceId + SOCIAL_SPLIT;
        Log.i(TAG, "queryBaseFaceId faceIdStr:" + faceIdStr);
        Cursor cursor = null;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] mGalleryImageProjection = {
                BaseColumns._ID,SOCIAL_FACE_NUM,
                SOCIAL_CONTACT_ID,SOCIAL_FACE_ID
        };

        String selection = null;
        String[] selectionArgs = null;
        selection = SOCIAL_FACE_ID + " LIKE ?";
        selectionArgs = new String[] { "%" + faceIdStr + "%" };

        cursor = activity.getContentResolver().query(uri,            // Use the default content URI for the provider.
                  mGalleryImageProjection,       // Return the cloumn in the projection.
                  selection,                     // Either null of the '?'.
                  selectionArgs,                 // Either null or the contents of the ? (s).
                  null);
        return cursor;
    }
    /**
     * Same matching as the overload above, but the caller chooses the columns.
     */
    public static Cursor queryBaseFaceId(Activity activity, String faceId, String[] projection) {
        String faceIdStr = faceId + SOCIAL_SPLIT;
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String selection = null;
        String[] selectionArgs = null;
        selection = SOCIAL_FACE_ID + " LIKE ?";
        selectionArgs = new String[] { "%" + faceIdStr + "%" };

        Cursor cursor = activity.getContentResolver().query(uri,            // Use the default content URI for the provider.
                  projection,       // Return the cloumn in the projection.
                  selection,                     // Either null of the '?'.
                  selectionArgs,                 // Either null or the contents of the ? (s).
                  null);
        return cursor;
    }
    public static void removeFaceTag(Activity activity,int faceId) {
        // Removing a tag means storing SOCIAL_INVALID_INT, which modifyFaceTag writes as
        // "socialnull".
        modifyFaceTag(activity,faceId,SOCIAL_INVALID_INT);
    }
    public static void removeFaceTagOnly(Activity activity, Uri uri,int faceId) {
        modifyFaceTagOnly(activity,uri,faceId,SOCIAL_INVALID_INT);
    }

    public static void addFaceTag(Activity activity, int faceId, int contactId) {
        modifyFaceTag(activity,faceId,contactId);
    }
    public static void addFaceTagOnly(Activity activity, Uri uri, int faceId, int contactId) {
        modifyFaceTagOnly(activity,uri,faceId,contactId);
    }
    /**
     * For every image whose id list contains faceId, rebuilds its contact list with contactId at
     * each matching position. Ids "faceid_2,faceid_5," with contacts "socialnull,socialnull," and
     * faceId 5, contactId 42 become "socialnull,42,". Updates go to the media authority in batches
     * of MAX_OPERATIONS_PER_PATCH (50); a failed batch is logged and dropped while later batches
     * still run.
     */
    public static void modifyFaceTag(Activity activity, int faceId, int contactId) {
        Cursor cursor = queryBaseFaceId(activity, faceId);
        if (null == cursor || !cursor.moveToFirst()) {
            Log.i(TAG, "modifyFaceTag get cursor fail");
            if (null != cursor) {
                cursor.close();
            }
            return;
        }

        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        ContentResolver cr = activity.getContentResolver();
        int batchOperations = 0;
        String dstStr = MediaStore.AUTHORITY;
        String contactString;
        if (SOCIAL_INVALID_INT == contactId) {
            contactString = SOCIAL_INVALID_STRING;
        } else {
            contactString = Integer.toString(contactId);
        }

        do {
            int index = cursor.getColumnIndex(BaseColumns._ID);
            int id = cursor.getInt(index);
            int cindex = cursor.getColumnIndex(SOCIAL_CONTACT_ID);
            String contactId2 = cursor.getString(cindex);

            int findex = cursor.getColumnIndex(SOCIAL_FACE_ID);
            String fid = cursor.getString(findex);
            String facearray[] = fid.split(",");
            String recognizearray[] = contactId2.split(",");

            String modifiedString = "";
            // Each row is addressed by its _id under the external images content path.
            Uri uri = Uri.parse("content://media/external/images/media/" + Uri.encode(Integer.toString(id)));
            for(int j = 0; j < facearray.length; j++) {
                if(facearray[j].equals(buildFaceIdString(faceId))) {
                    modifiedString += contactString + ",";
                } else {
                    modifiedString += recognizearray[j] + ",";
                }
            }
            ContentValues values = new ContentValues();
            values.put(SOCIAL_CONTACT_ID, modifiedString);

            operationList.add(ContentProviderOperation
                              .newUpdate(uri)
                              .withValues(values)
                              .build());
            batchOperations++;
            // The list is cleared in finally, so a failed batch is not sent again with the next
            // one.
            if (batchOperations == MAX_OPERATIONS_PER_PATCH) {
                try {
                    cr.applyBatch(dstStr, operationList);
                } catch (Exception e) {
                    Log.e(TAG, "modifyFaceTag error:" + e);
                    e.printStackTrace();
                } finally {
                    operationList.clear();
                }

                batchOperations = 0;
            }
         } while (cursor.moveToNext());

         // Sends the final partial batch; for example 120 matching rows go out as 50, 50 and 20.
         if(operationList.size() > 0) {
             try {
                 cr.applyBatch(dstStr, operationList);
             } catch (Exception e) {
                 Log.e(TAG, "modifyFaceTag error:" + e);
                 e.printStackTrace();
             } finally {
                 operationList.clear();
             }
         }

         if (cursor != null) {
             cursor.close();
         }
    }

    /**
     * Applies the same rewrite as modifyFaceTag to the single image at uri with one direct update;
     * an empty or missing row returns without changes.
     */
    public static void modifyFaceTagOnly(Activity activity, Uri uri, int faceId, int contactId) {
        String[] projection = {
                BaseColumns._ID,SOCIAL_FACE_NUM,
                SOCIAL_CONTACT_ID,SOCIAL_FACE_ID
        };

        Cursor cursor = activity.getContentResolver().query(uri, projection, null, null, null);
        if (null == cursor || !cursor.moveToFirst()) {
            Log.i(TAG, "modifyFaceTagOnly get cursor fail");
            if (null != cursor) {
                cursor.close();
            }
            return;
        }

        String contactString;
        if (SOCIAL_INVALID_INT == contactId) {
            contactString = SOCIAL_INVALID_STRING;
        } else {
            contactString = Integer.toString(contactId);
        }

        int cindex = cursor.getColumnIndex(SOCIAL_CONTACT_ID);
        String contactId2 = cursor.getString(cindex);

        int findex = cursor.getColumnIndex(SOCIAL_FACE_ID);
        String fid = cursor.getString(findex);
        String facearray[] = fid.split(",");
        String recognizearray[] = contactId2.split(",");

        String modifiedString = "";

        for(int j = 0; j < facearray.length; j++) {
            if(facearray[j].equals(buildFaceIdString(faceId))) {
                modifiedString += contactString + ",";
            } else {
                modifiedString += recognizearray[j] + ",";
            }
        }

        ContentValues values = new ContentValues();
        values.put(SOCIAL_CONTACT_ID, modifiedString);
        activity.getContentResolver().update(uri, values ,null,null);

        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Thin query wrapper with no selection arguments or sort order; the caller owns and must close
     * the returned cursor.
     */
    public static Cursor querySpecialImage(Activity a, Uri uri, String projection[], String selection) {
        assert(null != a);
        assert(null != uri);
        return a.getContentResolver().query(uri, projection, selection, null, null);
    }

    /**
     * Maps an image-pixel point to screen pixels, assuming the image is scaled to fit and
     * centered, with width and height swapped in the aspect and scale for 90 and 270 degrees.
     * Returns {0,0} when an exception occurs or the orientation is not a multiple of 90 degrees.
     */
    public static float[] imageToScreenCoord(Activity activity, float x, float y,
            int imageOri, float imageW, float imageH, float photoViewWidth, float photoViewHeight,
            float imageDisplayWidth, float imageDisplayHeight) {

        float[] xy = new float[2];
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        try {
            float screenWidth = display.getWidth();
            float screenHeight = display.getHeight();

            float x0 = 0;
            float y0 = 0;
            float dx = 0;
            float dy = 0;
            // The screen aspect is taken before the portrait height reduction below, so the fit
            // decision uses the full height.
            float rateScreen = screenWidth/screenHeight;
            float rateImage;
            float scale;
            boolean fullScreen = true;

            // The view counts as full screen unless the displayed size differs from the view in
            // both width and height; non-positive display sizes keep it full screen.
            if(imageDisplayWidth > 0 && imageDisplayHeight > 0
                    &&imageDisplayWidth > 0 && imageDisplayHeight > 0) {
                if (imageDisplayWidth != photoViewWidth && imageDisplayHeight != photoViewHeight) {
                    fullScreen = false;
                }
            }

            if(imageOri == 0 || imageOri == 180) {
                rateImage = imageW/imageH;
            } else {
                rateImage = imageH/imageW;
            }

            if (rateScreen < 1) {
                // portrait: subtract a system dimension from the usable height
                screenHeight -= activity.getResources().getDimensionPixelSize(17104908);
            }

            if(imageOri == 0 || imageOri == 180) {
                // A 4000x3000 image at 0 degrees has aspect 1.333, above a portrait aspect of
                // 0.5625, so it is scaled to the width: with a 1080 px screen the scale is 0.27
                // and point (2000,1500) maps to x 540; with a usable height of 1800, dy is
                // (1800-810)/2 = 495, which gives y 900.
                if(rateImage >= rateScreen) {
                    if(fullScreen) {
                        scale = screenWidth/imageW;
                        x0 = x*scale;
                        y0 = y*scale;
                        dy = (screenHeight - imageH*scale)/2;
                        y0 = y0 + dy;
                    } else {
                        // The displayed size is used for the scale, and both offsets center the
                        // displayed image on the screen.
                        scale = imageDisplayWidth/imageW;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageDisplayWidth)/2;
                        dy = (screenHeight - imageDisplayHeight)/2;
                        x0 = x0 + dx;
                        y0 = y0 + dy;
                    }
                } else if(rateImage < rateScreen) {
                    if(fullScreen) {
                        // An image narrower than the screen is scaled to the usable height and
                        // centered horizontally.
                        scale = screenHeight/imageH;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageW*scale)/2;
                        x0 = x0 + dx;
                    } else {
                        scale = imageDisplayHeight/imageH;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageDisplayWidth)/2;
                        dy = (screenHeight - imageDisplayHeight)/2;
                        x0 = x0 + dx;
                        y0 = y0 + dy;
                    }
                }
            } else if(imageOri == 90 || imageOri == 270) {
                if(rateImage >= rateScreen) {
                    if(fullScreen) {
                        // For a quarter turn the image height lies across the screen width, so it
                        // sets the scale.
                        scale = screenWidth/imageH;
                        x0 = x*scale;
                        y0 = y*scale;
                        dy = (screenHeight - imageW*scale)/2;
                        y0 = y0 + dy;
                    } else {
                        scale = imageDisplayWidth/imageH;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageDisplayWidth)/2;
                        dy = (screenHeight - imageDisplayHeight)/2;
                        x0 = x0 + dx;
                        y0 = y0 + dy;
                    }
                } else if(rateImage < rateScreen) {
                    if(fullScreen) {
                        scale = screenHeight/imageW;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageH*scale)/2;
                        x0 = x0 + dx;
                    } else {
                        scale = imageDisplayHeight/imageW;
                        x0 = x*scale;
                        y0 = y*scale;
                        dx = (screenWidth - imageDisplayWidth)/2;
                        dy = (screenHeight - imageDisplayHeight)/2;
                        x0 = x0 + dx;
                        y0 = y0 + dy;
                    }
                }
            }

            xy[0] = x0;
            xy[1] = y0;

        } catch(Exception e) {
            Log.e(TAG, "imageToScreenCoord e:" + e);
        }
        return xy;
    }
}
