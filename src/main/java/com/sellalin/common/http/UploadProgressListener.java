package com.sellalin.common.http;

public interface UploadProgressListener {
	
	//Receives the upload progress in percent
	void onUploadProgress(int percentComplete);

}
