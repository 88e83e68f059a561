/*
 * Shares one image, taken from the launching intent's EXTRA_STREAM extra, with a group of contacts
 * by MMS broadcast and by an email send intent. Contacts come either from the comma-separated
 * "contactid" extra or from the contact picker. Each list row offers a spinner of "MMS " phone
 * numbers and "Email " addresses. mContactIdList, mContactList and mSpinnerList are index-aligned:
 * row i names one contact, and its chosen entry sits at index i. On send, the chosen entries are
 * split into a phone string and an email string, then HANDLER_MMS and HANDLER_EMAIL are posted to
 * mHandler; each sender clears its pending flag, and the activity finishes once both flags are
 * clear.
 */
package com.melrolia.gallery.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.gallery.R;
import com.melrolia.gallery.filtershow.provider.SharedImageProvider;
import com.melrolia.gallery.util.DBHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class QuicklyGroupShare extends Activity{
	private final static String TAG = "QuicklyGroupShare";
	/**
	 * Request code for the contact picker; onActivityResult only handles results carrying this
	 * code.
	 */
	public static final int REQUEST_CONTACT = 0;
	private ListView mShareConcactList = null;
	/**
	 * Display names, kept at the same indices as mContactIdList, so every add or remove must touch
	 * both lists together.
	 */
	private ArrayList<String> mContactList = new ArrayList<String>();
	private ArrayList<Integer> mContactIdList = new ArrayList<Integer>();
	/**
	 * Holds the text selected in row i's spinner, such as "MMS <number>" or "Email <address>". It
	 * is filled only when a row's spinner reports a selection, so it can be shorter than the
	 * contact lists.
	 */
	private ArrayList<String> mSpinnerList = new ArrayList<String>();
	private EditText mSubject;
	private EditText mBody;
	private ImageButton mAddContactButton = null;
	private Button mSendButton = null;
	private ImageView mPhoView;
	private Uri mUri;
	private BaseAdapter mAdapter = null;
	/**
	 * Message codes dispatched by mHandler on the main thread.
	 */
	public static final int HANDLER_MMS = 1;
	public static final int HANDLER_EMAIL_SUCCESS = 2;
	public static final int HANDLER_EMAIL_WAIT = 3;
	public static final int HANDLER_EMAIL = 4;
	public static final int HANDLER_MMS_SUCCESS = 5;
	private static final int HANDLER_INITIALLIZE = 6;
	/**
	 * Pending-send flags: each is cleared by its own sender, and the activity finishes only when
	 * both are false.
	 */
	private boolean mIsNeedSendMail = false;
	private boolean mIsNeedSendMessage = false;
	private String mContactName = null;
	private int mContactId = 0;
	private String mPhotoPath = null;
	private String mPhoneNum = "";
    private String mEmailNum = "";
    /**
     * Raw EXIF orientation tag of the photo, and the clockwise rotation in degrees that
     * getExifRotation derives from it.
     */
    private int mOrientation = 0;
    private int mDegree = 0;
	public static final String COMMA = ",";
	public static final String MMSSTR = "MMS ";
	public static final String NULLSTR = "";
	public static final String EMAILSTR = "Email ";
	public static final String DASH = "-";
	public static final String BLANK=" ";
    
	View.OnClickListener mAddContactListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the system contact picker; the chosen contact URI comes back through
			// onActivityResult with REQUEST_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
			startActivityForResult(intent, REQUEST_CONTACT);
		}
		
	};
	
	View.OnClickListener mDelelteListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// getView sets the tag to the row's contact id as an Integer, so ids are compared in
			// their string form.
			String id = v.getTag().toString();
			// Only the first row with this id is removed, even if the same contact was added
			// twice.
			for(int i = 0; i < mContactIdList.size(); ++i){
				if(id.equals(mContactIdList.get(i).toString())){
					mContactIdList.remove(i);
					mContactList.remove(i);
					// mSpinnerList may not yet hold an entry for this row, so the size is checked
					// before removing.
					if (mSpinnerList.size() > i) {
						mSpinnerList.remove(i);
					}
					break;
				}
			}
			
			// Sending stays enabled only while at least one chosen spinner entry remains.
			if (mSpinnerList.size() == 0) {
				mSendButton.setEnabled(false);
			} else {
				mSendButton.setEnabled(true);
			}
			
			mAdapter.notifyDataSetChanged();
		}
		
	};
	
	View.OnClickListener mSendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        	//Put mms and email input into different Strings
        	mPhoneNum = NULLSTR;
            mEmailNum = NULLSTR;
           for(int i = 0; i < mSpinnerList.size(); i++){
               Log.i(TAG, "mSendClickListener:mSpinnerList="+mSpinnerList.get(i).toString());
        		// Splitting on "MMS" extracts the number. For example, "MMS 5551234" gives ["", "
        		// 5551234"], so " 5551234," is appended with its leading space kept. An "Email
        		// ..." entry has no such match, so it yields a single element and is skipped.
        		String[] sender = mSpinnerList.get(i).toString().split(MMSSTR.trim());
				if (sender != null && sender.length > 1) {
					mPhoneNum += sender[1] + COMMA;
				}
				sender = mSpinnerList.get(i).toString().split(EMAILSTR.trim());
				if (sender != null && sender.length > 1) {
					mEmailNum += sender[1].trim() + COMMA;
				}               
           }

           Log.v(TAG,"mPhoneNum="+mPhoneNum+"mEmailNum="+mEmailNum);
           // Both flags are set before posting, so sentMessage, which runs first, sees mail still
           // pending and does not finish. sendMail then clears the last flag and finishes.
           mIsNeedSendMail = true;
           mIsNeedSendMessage = true;
           // Queued in this order, the MMS broadcast is handled before the email intent.
           mHandler.sendEmptyMessage(HANDLER_MMS);
           mHandler.sendEmptyMessage(HANDLER_EMAIL);
           Log.i(TAG, "run over");
        }
    };
    
    private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_MMS:
				sentMessage();
				break;
			case HANDLER_MMS_SUCCESS:
				Toast.makeText(QuicklyGroupShare.this, R.string.mms_send_sucess, Toast.LENGTH_LONG).show();
				break;
			case HANDLER_EMAIL:
				sendMail();
				break;
			case HANDLER_EMAIL_SUCCESS:
				Toast.makeText(QuicklyGroupShare.this, R.string.mail_send_sucess, Toast.LENGTH_LONG).show();
				// Re-enables the send button.
				mSendButton.setEnabled(true);
				break;
			case HANDLER_EMAIL_WAIT:
				Toast.makeText(QuicklyGroupShare.this, R.string.mail_sending, Toast.LENGTH_LONG).show();
				break;
			case HANDLER_INITIALLIZE:
				// Posted by the background thread in initializeCheckUri, so view setup in
				// initialize still runs on the main thread.
				initialize();
				break;
			default:
				break;
			}
		}
    	
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "oncreate");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout must be set before initialize looks up its views.
		setContentView(R.layout.groupshare);
		initializeCheckUri();
		
	}
	
	private void initializeCheckUri(){
	    Log.i(TAG, "-->initializeCheckUri");
		Intent intent = getIntent();		
		mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		Log.i(TAG, "mUri="+mUri +" path:" +mUri.getPath());
		// Stream URIs from SharedImageProvider need a DBHelper.getPhotoPath lookup first. That
		// lookup runs on a new thread, which then posts HANDLER_INITIALLIZE. Any other URI is
		// initialized at once.
		if(mUri!=null
		        &&(mUri.toString().startsWith(SharedImageProvider.CONTENT_URI.toString()))){
		    new Thread(){
		       public void run(){
		            mPhotoPath = DBHelper.getPhotoPath(mUri, QuicklyGroupShare.this);
		            Log.i(TAG, "initializeCheckUri ready");
		            mHandler.sendEmptyMessage(HANDLER_INITIALLIZE);
		        }
		    }.start();
		    Log.i(TAG, "initializeCheckUri need wait the image ready");
		    return ;
		}else{
		    initialize();
		    Log.i(TAG, "initializeCheckUri-->");
		    return ;
		}
		
		
	}
	/**
	 * Reads the intent again, resolves the photo path, loads the preselected contacts, wires the
	 * views and adapter, then shows the photo rotated by its EXIF orientation. It recomputes
	 * mPhotoPath with DBHelper.getPhotoPath on this thread, overwriting the value set by the
	 * background thread.
	 */
	private void initialize() {
		Log.i(TAG, "initialize-->");
		Intent intent = getIntent();		
		mUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		Log.i(TAG, "mUri="+mUri +" path:" +mUri.getPath() + " scheme:" + mUri.getScheme());
		mPhotoPath = DBHelper.getPhotoPath(mUri, this);
		// When the helper returns null, the raw URI path is used as the file path.
		if(mPhotoPath==null){
		    mPhotoPath = mUri.getPath();
		}
		
		Log.i(TAG, "mPhotoPath:"+mPhotoPath);
		String tagId = intent.getStringExtra("contactid");
		Log.i(TAG, "tagId="+tagId);
		mSendButton = (Button) findViewById(R.id.send);
		mSendButton.setOnClickListener(mSendClickListener);
		// With no preselected ids, sending starts disabled until a contact is picked.
		if(tagId==null||tagId.equals("")){
			mSendButton.setEnabled(false);
		} else {
			mSendButton.setEnabled(true);
			// For example, "12,40" yields ids 12 and 40. Each piece goes through Integer.parseInt,
			// so a non-numeric piece throws NumberFormatException.
			String[] id = tagId.split(COMMA);	
			for(int i = 0 ; i < id.length; ++i){
				int curId = Integer.parseInt(id[i]);
				// Contacts with neither a phone number nor an email are left out of both lists,
				// which keeps the lists aligned.
				if(checkIfHasNumber(curId)) {
						mContactIdList.add(curId);
						String displayName = DBHelper.getContactDisplayName(curId,this);
						mContactList.add(displayName);
				} 
			}
			
			// Every given id was filtered out, so there is nobody to send to.
			if (mContactList.size() == 0){
				mSendButton.setEnabled(false);
			}
		
		}
		Log.i(TAG, "mContactList.size=" + mContactList.size());
		mPhoView = (ImageView) findViewById(R.id.photo);
		mShareConcactList = (ListView) findViewById(R.id.contactlist);
        // The adapter reads mContactList directly, so list changes show after
        // notifyDataSetChanged. The constructor ignores the resource, from and to arguments.
        mAdapter = new ContactListAdapter(this, mContactList,
						R.layout.share_list_item,
						null, null);

		mShareConcactList.setAdapter(mAdapter);
		mAddContactButton = (ImageButton) findViewById(R.id.addcontact);
		mAddContactButton.setOnClickListener(mAddContactListener);
		mSubject = (EditText) findViewById(R.id.subject);
		mBody = (EditText) findViewById(R.id.sharecontent);
		Log.i(TAG, "before --->mPhotoPath="+mPhotoPath);
		if(mUri.getPath()!=null){
		    Log.i(TAG, "mUri.getPath():"+mUri.getPath());
            // For SharedImageProvider URIs whose path starts with "/image/", the seven-character
            // prefix is dropped to get the file path. For example, "/image/x.jpg" becomes "x.jpg".
            if((mUri.toString().startsWith(SharedImageProvider.CONTENT_URI.toString()))
                    &&(mUri.getPath().startsWith("/image/"))){
                
                mPhotoPath = mUri.getPath().substring("/image/".length());
                Log.i(TAG, "The final path:"+mPhotoPath);
            }
           
        }
		
		// The size hints are the view's current width and height, which Android reports as 0
		// before the first layout pass.
		Bitmap bitmap = DBHelper.decodeBitmap(mPhotoPath, this, mPhoView.getWidth(), mPhoView.getHeight());
		try {
			ExifInterface exifInterface;
			// EXIF is read only when a path exists. If an IOException occurs, it is logged and
			// mDegree keeps its earlier value, which starts at 0.
			if(mPhotoPath!=null){
				exifInterface = new ExifInterface(
						mPhotoPath);
				if (exifInterface != null) {
					mOrientation = exifInterface.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, 0);
					mDegree = getExifRotation(mOrientation);
					android.util.Log.i("TAG", "@@@ mOrientation= " + mOrientation + "; mDegree= " + mDegree);
				}
			}
	
		
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		if(bitmap!=null){
	        Matrix m = new Matrix();
	        int width = bitmap.getWidth();
	        int height = bitmap.getHeight();
	        // Rotates about the origin; createBitmap applies the matrix with filtering and returns
	        // a bitmap sized to the rotated bounds.
	        m.setRotate(mDegree); 
	    	Bitmap lastBitmap = Bitmap.createBitmap(bitmap,0, 0, width,
	        		height, m, true);
	    	// Bitmaps of one pixel or less in either dimension are centered instead of scaled.
	    	if (width <= 1 || height <= 1) {
	    		mPhoView.setScaleType(ImageView.ScaleType.CENTER); 
	    	}
			mPhoView.setImageBitmap(lastBitmap);
		}else {
		    Log.e(TAG,"bitmap is null");
		}
		Log.i(TAG, "<--initialize");
	}
	/**
	 * Launches the email send intent for the collected addresses, or the email app's Welcome
	 * screen when no email activity resolves. It then clears mIsNeedSendMail and finishes if the
	 * MMS step is already done.
	 */
	public void sendMail(){
		Log.i(TAG, "sendMail");
		// The send click resets mEmailNum to the NULLSTR constant, and += only creates a new
		// object when an address is appended. This reference test is therefore true exactly when
		// at least one email entry was chosen.
		if(mEmailNum != NULLSTR){
			Log.i(TAG, "sendMail start");
			boolean isExist = checkIfEmailExist();
			Log.i(TAG, "isExist="+isExist);
			// Here no mail is sent; the user is taken to the email app's Welcome activity instead.
			if(!isExist){
				Intent loginIntent = new Intent();
				loginIntent.setComponent(new ComponentName("com.android.email",
						"com.android.email.activity.Welcome")); 
				startActivity(loginIntent);
				mIsNeedSendMail = false;
		    } else {			
			String[] receviers = mEmailNum.split(COMMA);
            String subject = mSubject.getText().toString();
            String body = mBody.getText().toString();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, mUri);
            Log.i(TAG, "subject="+subject+"body="+body);
            Log.i(TAG, "mEmailNum="+mEmailNum);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_EMAIL, receviers);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, body);
            try {
                startActivity(intent);
            	showToast();
            }
            catch (Exception e) {
                Log.e(TAG, "failed to start the email send", e);
            }
		    }
		} else if(mPhoneNum != ""){
			showToast();
		}
		mIsNeedSendMail = false;
		if(!mIsNeedSendMail && !mIsNeedSendMessage) {
			this.finish();
		}
	}
	/**
	 * Builds the "sending to" toast from contact names. Contacts with no phone or email are
	 * skipped, as are ids already in the comma-separated ids string. When the last row is skipped
	 * or repeated, the trailing comma of names becomes a period. The names are passed as the
	 * format argument of R.string.sending_to.
	 */
	private void showToast() {
		String message = getResources().getString(R.string.sending_to);
		String names = "";
		String ids = NULLSTR;
		for(int i = 0 ; i < mContactList.size(); ++i) {
			int j = Integer.parseInt(mContactIdList.get(i).toString());
			if(!checkIfHasNumber(j)) {
				if(i == mContactList.size()-1) {
					names = names.substring(0,names.length()-1) + ".";
				}
				continue;
			}
			// Wrapping both sides in commas stops partial id matches. For example, with ids "11,",
			// ",11," does not contain ",1,", so contact 1 is not taken for a repeat.
			if(!(COMMA + ids).contains(COMMA + mContactIdList.get(i) + COMMA)) {
				if(i == mContactList.size() - 1) {
					names += mContactList.get(i) + ".";
				} else {
					names += mContactList.get(i) + "," ;
				}
			} else {
				if(i == mContactList.size()-1) {
					names = names.substring(0,names.length()-1) + ".";
				}
			}
			ids += mContactIdList.get(i) + COMMA;
			
		}
		// R.string.sending_to is used as a format string, with the names filling its placeholder.
		message = String.format(message,names);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
	
	 private void sentMessage() {
            Log.i(TAG,"sentMessage:mPhoneNum="+mPhoneNum);
           mIsNeedSendMessage = false;
           if(mPhoneNum != NULLSTR) {
              // Each number keeps the leading space left by the split in the click listener, for
              // example " 5551234".
              String[] mmsNum = mPhoneNum.split(COMMA);
              Intent intent = new Intent("com.android.mms.intent.action.SEND_MMS");
              intent.putExtra("uri", mUri);
              intent.putExtra("subject", mSubject.getText().toString());
              intent.putExtra("textcontent",mBody.getText().toString());
              intent.putExtra("mimetype", "image/*");
              intent.putExtra("address", mmsNum);
              this.sendBroadcast(intent);
              Log.i(TAG,"sentMessage over");
           }
           if(!mIsNeedSendMail) {
               this.finish();
           }
       }
	 
	@Override
	protected void onResume() {
		super.onResume();
		// mAdapter stays null until initialize runs, which on the SharedImageProvider path happens
		// only after the background lookup.
		if(mAdapter != null){
			mAdapter.notifyDataSetChanged();
		}
		Log.i(TAG,"onResume");	
	}

	@Override
	protected void onPause() {
        Log.v(TAG,"onpause");
		super.onPause();
	}
	

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked contact is appended at the same index of both lists. Unlike initialize, no
		// phone or email check is made here; the row's spinner entry appears once getView builds
		// that row.
		if(requestCode == REQUEST_CONTACT && data != null){
			mSendButton.setEnabled(true);
			Uri uri = data.getData(); 
			mContactName = DBHelper.getContactName(uri, QuicklyGroupShare.this);
			mContactId = (int) DBHelper.getContactId(uri, QuicklyGroupShare.this);
			mContactList.add(mContactName);
			mContactIdList.add(mContactId);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Each row shows the name from mList and a delete button. It also has a spinner of the
	 * contact's phone numbers and addresses, read using the id at the same position in
	 * mContactIdList.
	 */
	private class ContactListAdapter extends BaseAdapter{
		
		private Context mContext = null;
		private ArrayList mList = null;
		private ArrayAdapter<CharSequence> mAdapter = null;
		/**
		 * Index of the first email option in the row being built, or -1 if the contact has none.
		 */
		private int mEmailPos = -1;
		public ContactListAdapter(Context context, ArrayList list, 
				int resource, String[] from, int[] to){
			mList = list;
			mContext =context;
		}
		@Override
		public int getCount() {
			
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			Log.i(TAG, "getItem:"+position);
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 // A new view is inflated on every call, so each spinner is rebuilt, and its earlier
			 // choice is restored from mSpinnerList.
			 View view = getLayoutInflater().inflate(R.layout.share_list_item, null);
			
			 TextView name = (TextView) view.findViewById(R.id.contact_name);
	         if( mList != null && mList.size() > position){
	             // A null display name is shown as R.string.no_name.
	             if(mList.get(position) == null){ 
	                 String noNameString = getResources().getString(R.string.no_name);
	                 name.setText(noNameString);
	             }
	             else{
                     name.setText((mList.get(position).toString()));
	             }
	         }
	         
	         ImageButton deleteButton = ((ImageButton) view
						.findViewById(R.id.delete));
	         // The delete listener reads this tag back to find which contact to remove.
	         deleteButton.setTag(Integer.parseInt(mContactIdList.get(position).toString()));
	         deleteButton.setOnClickListener(mDelelteListener);

			List<CharSequence> objects = new ArrayList<CharSequence>();
			//querly all numbers of the certain contact
			long contactId = Integer.parseInt(mContactIdList
                                    .get(position).toString());		
			
			// An id of 0 is replaced by the value DBHelper.getUserid returns before the number and
			// email lookups.
			if(contactId == 0) {
				contactId = DBHelper.getUserid(QuicklyGroupShare.this);
			}
			Cursor cursor = DBHelper.getPhoneNumberCursor(contactId, mContext);
	         if(cursor!=null){
	             while(cursor.moveToNext()) {
	                 String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
					objects.add(MMSSTR+phoneNumber);
	             }
	             cursor.close();
	             
	         } 
			
			Cursor emcCursor = DBHelper.getEmailNumberCursor(contactId, mContext);
			mEmailPos = -1;
	         if(emcCursor!=null){
	             while(emcCursor.moveToNext()){
					// For example, two phone numbers and one address give the options [MMS, MMS,
					// Email], and mEmailPos becomes 2. Email is therefore preselected by default.
					if(emcCursor.isFirst()){
						mEmailPos = objects.size();
					}
	                 String emailNumber = emcCursor.getString(emcCursor.getColumnIndex(Email.DATA));
					objects.add(EMAILSTR+emailNumber);	                 
	             }
	             emcCursor.close();
	         }
			if(objects.size() != 0){
	        	// Any row with at least one option enables sending.
	        	mSendButton.setEnabled(true);
				Spinner option = (Spinner) view
						.findViewById(R.id.option);
				mAdapter = new ArrayAdapter<CharSequence>(
								mContext,
								R.layout.choosecontact_optionitem,
								objects);
				mAdapter.setDropDownViewResource(
                        R.layout.choosecontact_dropdown_item);
				if(option != null){
					// The row position is stored on the spinner so its selection listener knows
					// which mSpinnerList slot to write.
					option.setTag(position);
					option.setAdapter(mAdapter);
					if(mEmailPos != -1){
						option.setSelection(mEmailPos);
					}
					
					// An earlier choice for this row overrides the default email preselection.
					if(mSpinnerList != null && 
	                        mSpinnerList.size() >= position + 1){
						option.setSelection(mAdapter.getPosition(
	                                mSpinnerList.get(position).toString()));
					}
					option.setOnItemSelectedListener(
					        new AdapterView.OnItemSelectedListener(){
								@Override
								public void onItemSelected(AdapterView<?> parent,
										View view, int position, long id) {
									// The listener also fires for the initial selection, so
									// mSpinnerList fills in as rows are rendered.
									if(view != null){
										((TextView) view).setTextColor(Color.BLACK);
										String content = ((TextView) view).getText().toString();
										// The spinner tag holds the row position. Rows before it
										// that have no entry yet (a contact with neither number nor
										// address never reports) get a blank one, so index pos is
										// this row's.
										int pos = Integer.parseInt(parent.getTag().toString());
										while(mSpinnerList.size() < pos) mSpinnerList.add(NULLSTR);
										if(mSpinnerList.size() >= pos + 1){
											mSpinnerList.set(pos,content);
										} else{
											mSpinnerList.add(content);
										}
										if(content == NULLSTR){
											mSpinnerList.remove(pos);
										}
									}
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
									
									
								}
								
							}
							
							);
				}
							
			} else {
	        	// A row without options disables sending only when no entry has been chosen
	        	// anywhere.
	        	if(mSpinnerList.size() == 0){
	        		mSendButton.setEnabled(false);
	        	}
	        }	
		return view;
		}		
	}
	
	/**
	 * Returns true if the contact's phone cursor has rows. Otherwise it checks the email cursor; a
	 * null cursor counts as no entries.
	 */
	private boolean checkIfHasNumber(int curId) {
		boolean flag = false;	
		Cursor mmsCursor = DBHelper.getPhoneNumberCursor(curId, this);
		if(mmsCursor!=null){
			if(mmsCursor.getCount() == 0) {
				flag = false;
			} else {
				flag = true;
			}
			mmsCursor.close();
	    } 
		if(!flag) {
			Cursor emCursor = DBHelper.getEmailNumberCursor(curId, this);
			if(emCursor != null){
				if(emCursor.getCount() == 0) {
					flag = false;
				} else {
					flag = true;
				}
				emCursor.close();
		    } 
		}
		return flag;
																	
	}
	
	private boolean checkIfEmailExist() {
		boolean flag= true;
		PackageManager pm = getPackageManager();
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("image/*");
		emailIntent.setPackage("com.android.email");
        List<ResolveInfo> list = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
        	flag = true;
        } else {
        	flag = false;
        }
		return flag;		
	}
	
	   /**
	    * Maps an EXIF orientation to clockwise degrees; for example, ORIENTATION_ROTATE_90 gives
	    * 90. Mirrored, transposed and undefined values give 0.
	    */
	   public static int getExifRotation(int imageOrientation) {
		   int exifRotation = 0;
			switch (imageOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				exifRotation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				exifRotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				exifRotation = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				exifRotation = 90;
				break;
			default:
				break;
			}
			return exifRotation;
			
		}
	
	   
}
