/*
 * When the 60-second wait ends without being cancelled, clears waitingTaskRunning and calls
 * doTrack on the timer thread with whatever referrer is stored by then.
 */
package com.mimeza.affledowloadtracker;

import java.util.TimerTask;

import com.mimeza.prefs.TrackerLogger;

class WaitingTimerTask extends TimerTask{
	
	final MimezaAppDownloadTracker tracker;
	
	WaitingTimerTask(MimezaAppDownloadTracker tracker){
		this.tracker = tracker;
	}

	@Override
	public void run() {
		
		TrackerLogger.log(0, "Waiting task complete "); 		
		MimezaAppDownloadTracker.waitingTaskRunning = false;
		this.cancel();
		tracker.doTrack();
	}	

}
