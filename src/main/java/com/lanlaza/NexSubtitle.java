/*
 * Loads a subtitle file (SRT, MicroDVD-style SUB, SMI, or SSA/ASS, chosen by extension) into a
 * time-ordered list of entries, each with start and end times in milliseconds and its text. It
 * then plays them back against a software clock, which is an offset from
 * SystemClock.elapsedRealtime(). It does this by posting delayed START_SUBTITLE and STOP_SUBTITLE
 * messages to a Handler, which stores the text and calls the listener. Each STOP schedules the
 * next entry through __resume, so playback runs as a chain of messages. When a GB charset is in
 * use and the first few entries hold characters outside the accepted set, parsing is abandoned and
 * the file is reopened as BIG5.
 */
package com.lanlaza;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NexSubtitle {

	static final String TAG = "NexStreamJK";
	
	/** Message code: clear the current text */
    static final int EMPTY_SUBTITLE = 0;
    
    /** Message code: end of the current subtitle */
    static final int STOP_SUBTITLE = 1;
    
    /** Message code: show a subtitle */
    static final int START_SUBTITLE = 2;
    
    /**
     * Seek mode used by seekTo(mode, msec).
     */
    public static int MODE_FF = 1;
    
    /**
     * Seek mode used by seekTo(mode, msec).
     */
    public static int MODE_REW = -1;
    
    /** Number of leading subtitle entries checked against the encoding */
    static final int PROBE_TIMES = 3;
    
    /** Message code that is handled by Event handler */
    static final int SEEK = 3;
	
	/**
	 * One parsed subtitle entry: from and to are playback times in milliseconds, and text normally
	 * ends with a newline.
	 */
	private static class Line {
		long from, to;
		String text;

		public Line(long from, long to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	/**
	 * Entries are appended in file order, and findNextEvent and __seek depend on that order
	 * (__seek uses the last entry's end as the upper bound).
	 */
	private List<Line> mSubs = null;

	/**
	 * Kept only so close() can close the stream most recently opened by open().
	 */
	private FileInputStream mIs = null;
	
	/**
	 * Clock position captured by pause() and restored by resume().
	 */
	private int mPausedTime = 0;

	private EventHandler mEventHandler;

	private IListener mListener = null;

	/**
	 * Frames per thousand seconds: parseSubFile computes ms = frames * 1000000 / mFrameRate, so
	 * 23976 means 23.976 fps.
	 */
	private int mFrameRate = 23976;
	
	/**
	 * Written on the handler's thread just before each listener call, so getText() reflects the
	 * message being delivered.
	 */
	private String mText = "";

	/**
	 * Charset name handed to InputStreamReader; an unknown name makes parsing throw
	 * UnsupportedEncodingException, an IOException.
	 */
	private String mLanguage = "GB18030";
	
	private boolean mPaused = true;
	
	/**
	 * Elapsed-realtime value that corresponds to playback time 0, so position = elapsedRealtime()
	 * - mStartClock.
	 */
	private long mStartClock;

	/**
	 * Messages are handled on the calling thread's Looper if it has one, otherwise on the main
	 * Looper.
	 */
	public NexSubtitle() {
		Log.e(TAG, "JK: +NexSubtitle()");
		mSubs = new LinkedList<Line>();
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}
		Log.e(TAG, "JK: -NexSubtitle()");
	}

	public void setListener(IListener listener) {
		Log.e(TAG, "JK: +setListener()");
		mListener = listener;
		Log.e(TAG, "JK: -setListener()");
	}

	/**
	 * Open subtitle track.
	 * @param aPath the path of subtitle file.
	 * @return Current status 0:OK, -n:NG
	 */
	public int open(String aPath) throws IOException, IllegalArgumentException, IllegalStateException {
		Log.e(TAG, "JK: +open()");
		boolean result = true;
		mIs = new FileInputStream(aPath);
		// Only the extension picks the parser; with any other extension nothing is parsed, result
		// stays true and 0 is returned with an empty list.
		if (aPath.toLowerCase().endsWith(".srt")) {
			result = parseSrtFile(mIs);
		} else if (aPath.toLowerCase().endsWith(".sub")) {
			result = parseSubFile(mIs);
		} else if (aPath.toLowerCase().endsWith(".smi")) {
			result = parseSmiFile(mIs);
		} else if (aPath.toLowerCase().endsWith(".ssa") || aPath.toLowerCase().endsWith(".ass")) {
			result = parseSsaFile(mIs);
		}
		
		// A parser returns false only when it rejects GB text, so the retry runs with BIG5. That
		// call does not probe, since BIG5 does not start with "GB", and the saved charset is
		// restored even if it throws.
		if (!result) {
			String language = mLanguage;
			mLanguage = "BIG5";
			try {
				return open(aPath);
			} finally {
				mLanguage = language;
			}
		}
		Log.e(TAG, "JK: -open()");
		return 0;
	}

	/**
	 * Release subtitle track.
	 */
	public void release() {
		Log.e(TAG, "JK: +release()");
		// Drops all parsed entries but leaves the stream and any queued messages alone.
		mSubs.clear();
	    Log.e(TAG, "JK: -release()");
	}

	/**
	 * Close subtitle track.
	 * @return Current status 0:OK, -n:NG
	 */
	public int close() {
		Log.e(TAG, "JK: +close()");
		if (mIs != null) {
			try {
				mIs.close();
			} catch (Exception e1) {
			}
		}
	    Log.e(TAG, "JK: -close()");
		return 0;
	}

	/**
	 * Start subtitle track.
	 * @param aTimeMS the time which will start the subtitle track.
	 * @return Current status 0:OK, -n:NG
	 */
	public int start(int aTimeMS) {
		Log.e(TAG, "JK: +start()");
		Log.e(TAG, "JK: msec = " + aTimeMS);
		// Sets the clock so the current position equals aTimeMS, then schedules the first entry
		// whose end is later than that position.
		mPaused = false;
		__setCurrentPosition(aTimeMS);
		int result = __resume();
	    Log.e(TAG, "JK: -start()");
		return result;
	}

	/**
	 * Stop subtitle track.
	 * @return Current status 0:OK, -n:NG
	 */
	public int stop() {
		Log.e(TAG, "JK: +stop()");
		
		// Cancels the pending show and hide messages and queues a clear, so the listener receives
		// empty text.
		mEventHandler.removeMessages(START_SUBTITLE);
		mEventHandler.removeMessages(STOP_SUBTITLE);
		mEventHandler.sendEmptyMessage(EMPTY_SUBTITLE);
		
	    Log.e(TAG, "JK: -stop()");
		
		return 0;
	}

	/**
	 * Pause subtitle track.
	 * @return Current status 0:OK, -n:NG
	 */
	public int pause() {
		Log.e(TAG, "JK: +pause()");
		
		mPaused = true;
		
		mEventHandler.removeMessages(START_SUBTITLE);
		mEventHandler.removeMessages(STOP_SUBTITLE);
		
		// Records where playback stopped; resume() restarts the clock from this value.
		mPausedTime = __getCurrentPosition();
		
	    Log.e(TAG, "JK: -pause()");
	    
		return 0;
	}

	/**
	 * Resume subtitle track.
	 * @return Current status 0:OK, -n:NG
	 */
	public int resume() {
		Log.e(TAG, "JK: +resume()");
		// The clock is rewound to the paused position, so time spent paused is not counted.
		setCurrentPosition(mPausedTime);
		int result = __resume();
	    Log.e(TAG, "JK: -resume()");
		return result;
	}
	
	/**
	 * Returns -1 and schedules nothing when no entry ends after the current position, meaning
	 * playback has run past the last entry. Called by STOP_SUBTITLE to advance the chain.
	 */
	public int __resume() {
		int result = -1;
		mEventHandler.removeMessages(START_SUBTITLE);
		mEventHandler.removeMessages(STOP_SUBTITLE);
		Line aSub = findNextEvent(__getCurrentPosition());
		if (aSub != null) {
			waitForNextEvent(aSub);
			mPaused = false;
			result = 0;
		}
		return result;
	}

	public int seek(int msec) {
		// Seeks are ignored while paused. Otherwise only the newest request is kept and is applied
		// later on the handler's thread.
		if (mPaused == false) {
			Log.e(TAG, "JK: +seek()");
			mEventHandler.removeMessages(SEEK);
			
			Message msg = Message.obtain();
			msg.what = SEEK;
			msg.arg1 = msec;
			mEventHandler.sendMessage(msg);
			Log.e(TAG, "JK: -seek()");
		}
		return 0;
	}

	public int __seek(int msec) {
		int result = -1;
		
		mEventHandler.removeMessages(START_SUBTITLE);
		mEventHandler.removeMessages(STOP_SUBTITLE);
		
		// Accepts only positions from 0 to the last entry's end time. Outside that range, or with
		// no entries, the clock is not moved, but the show and hide messages removed above stay
		// removed.
		if (!mSubs.isEmpty() && msec >= 0 && msec <= mSubs.get(mSubs.size()-1).to ) {
			__setCurrentPosition(msec);
			Line aSub = findNextEvent(msec);
			if (aSub != null) {
				waitForNextEvent(aSub);
				result = 0;
			}
		}
		return result;
	} 

	/**
	 * The offset is relative to the current clock. For example, at 10000 ms, seekTo(MODE_REW,
	 * 3000) requests 7000. Any other mode returns -1.
	 */
	public int seekTo(int mode, int msec) {
		Log.e(TAG, "JK: +seekTo()");
		int result = -1;
		if (mode == MODE_FF) {
		    result = seek(__getCurrentPosition()+msec);
		} else if (mode == MODE_REW) {
			result = seek(__getCurrentPosition()-msec);
		}
		Log.e(TAG, "JK: -seekTo()");
		return result;
	}
	
	public void setCurrentPosition(int msec) {
		Log.e(TAG, "JK: +setCurrentPosition()");
		__setCurrentPosition(msec);
		Log.e(TAG, "JK: -setCurrentPosition()");
	}
	
	public void __setCurrentPosition(int msec) {
		// Example: if elapsedRealtime() is 50000 and msec is 2000, mStartClock becomes 48000, and
		// 300 ms later the position reads 2300.
		mStartClock = SystemClock.elapsedRealtime()-msec;
	}

	public int getCurrentPosition() {
		Log.e(TAG, "JK: +getCurrentPosition()");
		final int nowI = (int) (SystemClock.elapsedRealtime()-mStartClock);
		Log.e(TAG, "JK: -getCurrentPosition()");
		return nowI;
	}
	
	public int __getCurrentPosition() {
		final int nowI = (int) (SystemClock.elapsedRealtime()-mStartClock);
		return nowI;
	}

	public void setFrameRate(int framerate) {
		Log.e(TAG, "JK: +setFrameRate()");
		mFrameRate = framerate;
		Log.e(TAG, "JK: -setFrameRate()");
	}

	/**
	 * Return current text.
	 * 
	 * NOTES: Please use this method at onSubtitle(NexSubtitle aSubtitle).
	 * 
	 * @return current text. If no subtitle is shown, this returns an empty string.
	 */
	public String getText() {
		Log.e(TAG, "JK: mText = " + mText);
		return mText;
	}	
	
	public String getSupportedLanguage(){
		return mLanguage;
	}
	
	public int setSupportedLanguage(String strLanguage){
		mLanguage = strLanguage;
		return 0;
	}
	
	public String getCurrentLanguage(){
		return mLanguage;
	}

	/**
	 * Returns the entry currently on screen (started but not ended) or the next one to start,
	 * because the list is scanned in order for the first end time after aTimeMS. Returns null past
	 * the last entry.
	 */
	private Line findNextEvent(int aTimeMS) {
		Line aSub = null;
		for (Line line : mSubs) {
			if (line.to > aTimeMS) {
				aSub = line;
				break;
			}
		}
		return aSub;
	}

	
	private void waitForNextEvent(Line aSub) {
		
		// delays until the subtitle starts and ends
		final long now = __getCurrentPosition();
		// Negative when the entry has already started, for example when seeking into the middle of
		// it. The message is then delivered right away, and only the remaining time until 'to' is
		// waited.
		long nextClockFrom = aSub.from - now;
		long nextClockTo = aSub.to - now;
		
		Message msg = Message.obtain();
		
		msg.what = START_SUBTITLE;
		msg.obj = aSub.text;
		// The hide message fires at the entry's end; its handler clears the text and schedules the
		// next entry.
		mEventHandler.sendMessageDelayed(msg, nextClockFrom);
		mEventHandler.sendEmptyMessageDelayed(STOP_SUBTITLE, nextClockTo);
	}
	
	/**
	 * Return true if every character of aText is a CJK ideograph, printable ASCII,
	 * a line break, a typographic quote, CJK punctuation or a CJK compatibility/halfwidth form.
	 */
	private boolean isUniCodeChinese(String aText) {
		int len = aText.length();

		for (int i = 0; i < len; i++) {
			int ch = aText.charAt(i);
			if (!(ch >= 19968 && ch <= 40908 || ch >= 13312 && ch <= 19893 || ch >= 32 && ch <= 126
					|| ch == '\n' || ch == '\r' || ch >= 8216 && ch <= 8222 || ch >= 12288 && ch <= 12351
					|| ch >= 65104 && ch <= 65381)) {
				return false;
			}
		}

		return true;
	}
	
	private boolean parseSrtFile(InputStream is) throws IOException {
		// Blocks are read as an index line, then a time line, then text lines until a blank line.
		// The index line's content is not used.
		LineNumberReader lnr = new LineNumberReader(new InputStreamReader(is, mLanguage));
		String aLine = null;
		String aTimeString = null;
		String aTextString = null;
		long aFrom = 0, aTo = 0;
		int nLineCount = 0;

		while ((aLine = lnr.readLine()) != null) {
			// Blank lines also advance nLineCount, so separators count toward the PROBE_TIMES
			// limit along with entries.
			if (aLine.trim().equals("")) 
			{
				nLineCount++;
				continue;
			}
			aTimeString = lnr.readLine();
			aTextString = new String();
			
			while ((aLine = lnr.readLine()) != null && aLine.trim().equals("") == false) {
				aTextString += aLine + "\n";
			}

			if (aTimeString == null) {
				throw new IllegalArgumentException("Missing subtitle time line");
			}
			String[] aTimeParts = aTimeString.split("-->");
			if (aTimeParts.length < 2) {
				throw new IllegalArgumentException("Malformed subtitle time line: " + aTimeString);
			}
			aFrom = parseSrtTime(aTimeParts[0]);
			aTo = parseSrtTime(aTimeParts[1]);
			
			mSubs.add(new Line(aFrom, aTo, aTextString));
			// Only the earliest entries are probed, and only while a GB charset is set. One
			// failing entry discards everything parsed so far and returns false, so open() retries
			// with BIG5.
			if(nLineCount < PROBE_TIMES && mLanguage.startsWith("GB") && isUniCodeChinese(aTextString) == false) {
				Log.e(TAG, "JK: It is not simplified Chinese:" + aTextString);
				mSubs.clear();
				is.close();
				return false;
			}
			nLineCount++;
		}
		is.close();

		return true;
	}
	
	private long parseSrtTime(String aTime) {
		// Expects "hh:mm:ss,mmm". For example, "01:02:03,456" gives 3600000 + 120000 + 3000 + 456
		// = 3723456.
		String[] aParts = aTime.split(":");
		if (aParts.length < 3) {
			throw new IllegalArgumentException("Malformed subtitle time: " + aTime);
		}
		String[] aSecParts = aParts[2].split(",");
		if (aSecParts.length < 2) {
			throw new IllegalArgumentException("Malformed subtitle time: " + aTime);
		}
		long h = Long.parseLong(aParts[0].trim());
		long m = Long.parseLong(aParts[1].trim());
		long s = Long.parseLong(aSecParts[0].trim());
		long ms = Long.parseLong(aSecParts[1].trim());
		return h * 60 * 60 * 1000 + m * 60 * 1000 + s * 1000 + ms;
	}
	
	private long parseSsaTime(String aTime) {
		 if (aTime.length() < 8) {
			 throw new IllegalArgumentException("Malformed subtitle time: " + aTime);
		 }
		 // Replaces the character at index 7 with a comma, which assumes a one-digit hour, and
		 // turns centiseconds into milliseconds: "0:01:02.50" becomes "0:01:02,500".
		 String in = aTime.substring(0, 7) + "," + aTime.substring(8) + "0";
		 Log.e(TAG,"JK: in = "+in);
		 // Continuing the example above, "0:01:02,500" parses to 62500 ms.
		 return parseSrtTime(in);
	}	
	
	/**
	 * Runs a small state machine per line: state 0 looks for a SYNC tag, 1 for a P Class tag, 2 or
	 * higher collects text, and 3 means a font color tag was also stripped. Each matched tag is
	 * cut off and the rest of the line is handled by the later steps.
	 */
	private boolean parseSmiFile(InputStream is) throws IOException {
		// Set when the current cue was closed by an "&nbsp" line, so the next SYNC does not close
		// it again.
		boolean aRubyFlag = false;
		long aTime = 0;
		long aFrom = 0, aTo = 0;
		int nLineCount = 0;
		int nState = 0;
		
		Pattern patternStart = Pattern.compile("<SYNC Start=(.*?)>", Pattern.CASE_INSENSITIVE); 
		Pattern patternClass = Pattern.compile("<P Class=(.*?)>", Pattern.CASE_INSENSITIVE);
		Pattern patternColor = Pattern.compile("<font color=(.*?)>", Pattern.CASE_INSENSITIVE);
		
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(is, mLanguage));
		String aTextString = new String();
		String aLine = null;

		while ((aLine = reader.readLine()) != null) {
			
			if(nState == 0 || nState >= 2) {
				aLine = aLine.trim();
				Matcher patternStartMatch = patternStart.matcher(aLine);
				if (patternStartMatch.find()) {
					
					// The Start value must be plain digits up to '>', or Long.parseLong throws
					// NumberFormatException.
					aTime = Long.parseLong(patternStartMatch.group(1));
					// A new SYNC ends the collected text at this time unless an "&nbsp" already
					// ended it.
					if(nLineCount != 0 && aRubyFlag == false) {
						aTo = aTime;
						mSubs.add(new Line(aFrom, aTo, aTextString + "\n"));
						aTextString = new String();
					}
					aRubyFlag = false;
					
					String patternStartString = patternStartMatch.toMatchResult().group();
					String aTempTextString = aLine.substring(aLine.indexOf(patternStartString) + patternStartString.length());
					nState = 1;
					if(aTempTextString.length() == 0){
						continue;
					}
					else
					{
						aLine = aTempTextString;
					}
				}
			}
			if(nState >= 1) {
				
				Matcher patternClassMatch = patternClass.matcher(aLine);
				if (patternClassMatch.find()) {
					String patternClassString = patternClassMatch.toMatchResult().group();
					String aTempTextString = aLine.substring(aLine.indexOf(patternClassString) + patternClassString.length());
					nState = 2;
					if(aTempTextString.length() == 0){
						continue;
					}
					else
					{
						aLine = aTempTextString;
					}
				}
			}
			if(nState >= 2) {
				
				Matcher patternColorMatch = patternColor.matcher(aLine);
				if (patternColorMatch.find()) {
					String patternColorString = patternColorMatch.toMatchResult().group();
					String aTempTextString = aLine.substring(aLine.indexOf(patternColorString) + patternColorString.length());	
					nState = 3;
					if(aTempTextString.length() == 0){
						continue;
					}
					else
					{
						aLine = aTempTextString;
					}					
				}
			}			
			// Every text line sets the start time to the latest SYNC, and "<br>" becomes a line
			// break. An "&nbsp" line instead fixes the end time at this SYNC and returns to state
			// 0.
			if(nState >= 2) {
				if (aLine.startsWith("&nbsp")) {
					aTo = aTime;
					aRubyFlag = true;
					nState = 0;
				} else {
					aFrom = aTime;
					if(aLine.length() != 0) {
						aLine = aLine.replaceAll("<br>", "\n");
						aTextString += aLine + " ";
						nLineCount++;
					}
				}
			}	
			// The flag is cleared only by the next SYNC, so each line read while it is set appends
			// an entry ending at aTo.
			if (aRubyFlag) {
				aTextString += "\n";
				mSubs.add(new Line(aFrom, aTo, aTextString));
				aTextString = new String();
			}
			// Unlike the other parsers, this probes the text collected so far on every line until
			// three text lines have been taken.
			if(nLineCount < PROBE_TIMES && mLanguage.startsWith("GB") && isUniCodeChinese(aTextString) == false) {
				Log.e(TAG, "JK: It is not simplified Chinese:" + aTextString);
				mSubs.clear();
				is.close();
				return false;
			}
		}
		// After the loop, the last collected text is added unless an "&nbsp" line closed it.
		if(aRubyFlag == false) {
			// A trailing cue with no closing "&nbsp" line is shown for 10 seconds.
			aTo = aFrom + 10000;
			aTextString += "\n";
			mSubs.add(new Line(aFrom, aTo, aTextString));			
		}
		is.close();

		return true;
	}

	private boolean parseSubFile(InputStream is) throws IOException {
		String aLine = null;
		long aFrom = 0, aTo = 0;
		int nLineCount = 0;

		LineNumberReader reader = new LineNumberReader(new InputStreamReader(is,
				mLanguage));
		Log.e(TAG, "JK2: parseSubFile");
		while ((aLine = reader.readLine()) != null) {
			if (aLine.trim().equals("")) {
				continue;
			}
			// Reads "{start}{end}text" with frame numbers. A line without braces keeps its full
			// text at this step and then fails in Long.parseLong.
			aLine = aLine.substring(aLine.indexOf("{") + 1);
			aFrom = Long.parseLong(aLine.split("\\}")[0]);
			aLine = aLine.substring(aLine.indexOf("{") + 1);
			aTo = Long.parseLong(aLine.split("\\}")[0]);
			aLine = aLine.substring(aLine.indexOf("}") + 1);
			// Drops a third brace block, if present, before the text.
			if (aLine.startsWith("{")) {
				aLine = aLine.substring(aLine.indexOf("}") + 1);
			}
			// A '|' marks a line break, so "A|B" becomes "A\nB\n".
			aLine = aLine.replaceAll("\\|", "\n");
			aLine += "\n";

			// Frames become milliseconds. At 23976, frame 24 gives 24000000 / 23976 = 1001 and
			// frame 48 gives 2002.
			aFrom = 1000000L*aFrom / mFrameRate;
			aTo = 1000000L*aTo / mFrameRate;

			mSubs.add(new Line(aFrom, aTo, aLine));
			
			if(nLineCount < PROBE_TIMES && mLanguage.startsWith("GB") && isUniCodeChinese(aLine) == false) {
				Log.e(TAG, "JK: It is not simplified Chinese:" + aLine);
				mSubs.clear();
				is.close();
				return false;
			}
			nLineCount++;
		}
		is.close();

		return true;
	}	

	private boolean parseSsaFile(InputStream is) throws IOException {
		Log.e(TAG,"JK: parseSsaFile()");
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(is,mLanguage));

		String aLine = null;
		long aFrom = 0, aTo = 0;
		int aIndexBegin = 0, aIndexEnd = 0;
		int nLineCount = 0;

		while ((aLine = reader.readLine()) != null) {
			Log.e(TAG,"JK: data =" +aLine);
			// Only Dialogue lines are used. The second comma-separated field is the start time and
			// the third is the end time.
			if (aLine.startsWith("Dialogue")) {
				aIndexBegin = aLine.indexOf(",",0) + 1;
				aIndexEnd = aLine.indexOf(",",aIndexBegin);
				if (aIndexBegin <= 0 || aIndexEnd < 0) {
					throw new IllegalArgumentException("Malformed dialogue line: " + aLine);
				}
				aFrom = parseSsaTime(aLine.substring(aIndexBegin, aIndexEnd));

				aIndexBegin = aIndexEnd + 1;
				aIndexEnd = aLine.indexOf(",",aIndexBegin);
				if (aIndexEnd < 0) {
					throw new IllegalArgumentException("Malformed dialogue line: " + aLine);
				}
				aTo = parseSsaTime(aLine.substring(aIndexBegin, aIndexEnd));

				// Moves past six more commas, so the text is taken as everything after the ninth
				// comma, and commas inside the text stay in it.
				for (int i = 0; i < 6; i++) {
					aIndexBegin = aIndexEnd + 1;
					aIndexEnd = aLine.indexOf(",", aIndexBegin);
				}

				aLine = aLine.substring(aIndexEnd + 1);

				// Each "\N" becomes a newline, so "Hello\NWorld" yields "Hello\nWorld\n".
				while ((aIndexBegin = aLine.indexOf("\\N", 0)) >= 0) {
					aLine = aLine.substring(0, aIndexBegin) + "\n"
							+ aLine.substring(aIndexBegin + 2);
				}
				aLine += "\n";

				mSubs.add(new Line(aFrom, aTo, aLine));
				
				if(nLineCount < PROBE_TIMES && mLanguage.startsWith("GB") && isUniCodeChinese(aLine) == false) {
					Log.e(TAG, "JK: It is not simplified Chinese:" + aLine);
					mSubs.clear();
					is.close();
					return false;
				}
				nLineCount++;
			}
		}

		return true;
	}
	
	// EventHandler Stuff
	
	private class EventHandler extends Handler {
		private NexSubtitle mNexSubtitle;

		public EventHandler(NexSubtitle aNexSubtitle, Looper looper) {
			super(looper);
			mNexSubtitle = aNexSubtitle;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mListener != null) {
				switch (msg.what) {
				
				case EMPTY_SUBTITLE:
					mNexSubtitle.mText = "";
					mListener.onSubtitle(mNexSubtitle);
					break;
					
				case STOP_SUBTITLE:
					mNexSubtitle.mText = "";
					mListener.onSubtitle(mNexSubtitle);
					mNexSubtitle.__resume();
					break;
				case START_SUBTITLE:
					mNexSubtitle.mText = (String) msg.obj;
					mListener.onSubtitle(mNexSubtitle);
					break;
	
				// Applies the position queued by seek(), clearing any pending show and hide and
				// scheduling from the new time.
				case SEEK:	
					mNexSubtitle.__seek(msg.arg1);
					break;
				}
			}
		}
	};
	
	/**
     * NexSubtitle listener interface.
     */
    public interface IListener {
    	 /**
    	  * Called on the handler's thread after each show, hide or clear; the text is available
    	  * from getText() during this call.
    	  */
    	 public void onSubtitle(NexSubtitle aNexSubtitle);
    }
}
