/*
 * Callback interface for reporting record start, record stop and each chunk of byte data.
 */
package com.view.ppcs.DisplayManager.audio;

public interface RecordListener {
	public void onStartRecord();	
	public void onStopRecord(); 
	public void onRecordData(byte[] data);
}
