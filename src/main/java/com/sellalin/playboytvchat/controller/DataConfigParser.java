/*
 * Maps the <data> config document onto a DataModel and, when <data> ends, publishes that model as
 * the application's current one in ApplicationModel. The two-argument constructor wires a reduced
 * tree: an inert vod_stream under path_config/user_source, with vod_stream, gifts_source and the
 * three attachment handlers directly under <data>. The one-argument DataModel constructor wires
 * user paths under path_config/user_source, matching operator paths under
 * path_config/operator_source through the Operators setters, plus gifts and voicemail sources. The
 * String constructor only names the root and makes a fresh DataModel, adding no child handlers.
 */
package com.sellalin.playboytvchat.controller;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.DataModel;
import com.sellalin.playboytvchat.model.VodStreamModel;

public class DataConfigParser extends ElementHandler {
	/**
	 * Shared by the handlers below and by subclasses; the handlers write into it as their elements
	 * open.
	 */
	protected DataModel dataModel = null;

	/**
	 * Used by BuzzParser2, which adds its own section handlers next to these children.
	 */
	public DataConfigParser(DataModel m, boolean minimal) {
		super("data");
		
		dataModel = m;
		
		ElementHandler pathConfigElmH = new ElementHandler("path_config");
	    addChild(pathConfigElmH);
	    
	    ElementHandler userSourceElmH = new ElementHandler("user_source");
	    pathConfigElmH.addChild(userSourceElmH);
	    
	    // This nested vod_stream is registered but ignores its attributes, so in this tree only a
	    // vod_stream directly under <data> fills the model's VOD stream.
	    ElementHandler vodElmH = new ElementHandler("vod_stream") {		
			@Override
			public void onElementStart() {}
		};
	    userSourceElmH.addChild(vodElmH);

		ElementHandler vodIOS = createVodStreamElement();
		addChild(vodIOS);

		// Reads three gift paths from one element: large images, thumbnails and badges.
		ElementHandler giftsElmH = new ElementHandler("gifts_source") {		
			@Override
			public void onElementStart() {
				Log.d("DataParser","handleStartElement() gifts_source");
				dataModel.setGiftsPath(getAttributeValue("large"));
				dataModel.setGiftThumbsPath(getAttributeValue("thumbnail"));
				dataModel.setGiftBadgesPath(getAttributeValue("badges"));				
			}
		};
		addChild(giftsElmH);
		
		ElementHandler attachmentAudio = new ElementHandler("attachment_audio") {  
			@Override
			public void onElementStart() {
				dataModel.setAudioAttachmentPath(getAttributeValue("path"));				
			}
		};
	    addChild(attachmentAudio);

	    ElementHandler attachmentVideo = new ElementHandler("attachment_video") {  
			@Override
			public void onElementStart() {
				dataModel.setVideoAttachmentPath(getAttributeValue("video_progressive"));				
			}
		};
	    addChild(attachmentVideo);
	    
	    ElementHandler attachmentPhoto = new ElementHandler("attachment_photo") {  
			@Override
			public void onElementStart() {
				dataModel.setPhotoAttachmentPath(getAttributeValue("path"));				
			}
		};
	    addChild(attachmentPhoto);
	    
	}
	
	/**
	 * Full tree: each element name under user_source has a same-named twin under operator_source
	 * that writes to the matching Operators setter, so the same tag fills different fields
	 * depending on its parent.
	 */
	public DataConfigParser(DataModel m) {
		super("data");
				
		dataModel = m;
		
		ElementHandler pathConfigElmH = new ElementHandler("path_config");
	    addChild(pathConfigElmH);
	    
	    ElementHandler userSourceElmH = new ElementHandler("user_source");
	    pathConfigElmH.addChild(userSourceElmH);
	    
	    // Both this user_source vod_stream and the top-level one from createVodStreamElement call
	    // setVodStream, so whichever appears later in the document wins; only the top-level one
	    // also sets the video-message stream.
	    ElementHandler vodElmH = new ElementHandler("vod_stream") {		
			@Override
			public void onElementStart() {
				VodStreamModel vsm = new VodStreamModel();
				vsm.setVideoProgressive(getAttributeValue("video_progressive"));
				vsm.setVideoIphoneFile(getAttributeValue("video_iphone_file"));
				dataModel.setVodStream(vsm);
			}
		};
	    userSourceElmH.addChild(vodElmH);

		ElementHandler vodIOS = createVodStreamElement();
		addChild(vodIOS);
		
		ElementHandler audioElmH = new ElementHandler("audio_stream") {		
			@Override
			public void onElementStart() {
				dataModel.setAudioStream(getAttributeValue("path"));
			}
		};
	    userSourceElmH.addChild(audioElmH);
	    
	    ElementHandler photosElmH = new ElementHandler("photos") {		
			@Override
			public void onElementStart() {
				dataModel.setPhotosPath(getAttributeValue("path"));
				// The photos path is copied into ApplicationModel as well, so it is reachable
				// there before the whole data model is published at the end of <data>.
				ApplicationModel.getInstance().setPhotosPath(dataModel.getPhotosPath());
			}
		};
	    userSourceElmH.addChild(photosElmH);
	
	    
	    ElementHandler attachmentAudio = new ElementHandler("attachment_audio") {  
			@Override
			public void onElementStart() {
				dataModel.setAudioAttachmentPath(getAttributeValue("path"));				
			}
		};
	    userSourceElmH.addChild(attachmentAudio);

	    ElementHandler attachmentVideo = new ElementHandler("attachment_video") {  
			@Override
			public void onElementStart() {
				dataModel.setVideoAttachmentPath(getAttributeValue("video_progressive"));				
			}
		};
	    userSourceElmH.addChild(attachmentVideo);
	    
	    ElementHandler attachmentPhoto = new ElementHandler("attachment_photo") {  
			@Override
			public void onElementStart() {
				dataModel.setPhotoAttachmentPath(getAttributeValue("path"));				
			}
		};
	    userSourceElmH.addChild(attachmentPhoto);
	    
	    ElementHandler operatorSourceElmH = new ElementHandler("operator_source"){
			@Override
			public void onElementStart() {
				Log.d("DataParser", "handleStartElement() op_source");
			}
		};
	    pathConfigElmH.addChild(operatorSourceElmH);
	    
	    // Operator VOD goes to its own setter, so it never replaces the user VOD stream.
	    ElementHandler vod = new ElementHandler("vod_stream") {		
				@Override
				public void onElementStart() {
					VodStreamModel vsm = new VodStreamModel();
					vsm.setVideoProgressive(getAttributeValue("video_progressive"));
					vsm.setVideoIphoneFile(getAttributeValue("video_iphone_file"));
					dataModel.setVodStreamOperators(vsm);
			}
		};
	    operatorSourceElmH.addChild(vod);
		
		ElementHandler audio = new ElementHandler("audio_stream") {		
			@Override
			public void onElementStart() {
				dataModel.setAudioStreamOperators(getAttributeValue("path"));
			}
		};
	    operatorSourceElmH.addChild(audio);
	    
	    ElementHandler photos = new ElementHandler("photos") {		
			@Override
			public void onElementStart() {
				dataModel.setPhotosPathOperators(getAttributeValue("path"));
			}
		};
	    operatorSourceElmH.addChild(photos);
	    
	    
	    ElementHandler attachmentAudioOp = new ElementHandler("attachment_audio") {  
			@Override
			public void onElementStart() {
				dataModel.setAudioAttachmentPathOperators(getAttributeValue("path"));				
			}
		};
	    operatorSourceElmH.addChild(attachmentAudioOp);

	    ElementHandler attachmentVideoOp = new ElementHandler("attachment_video") {  
			@Override
			public void onElementStart() {
				dataModel.setVideoAttachmentPathOperators(getAttributeValue("video_progressive"));				
			}
		};
	    operatorSourceElmH.addChild(attachmentVideoOp);
	    
	    ElementHandler attachmentPhotoOp = new ElementHandler("attachment_photo") {  
			@Override
			public void onElementStart() {
				dataModel.setPhotoAttachmentPathOperators(getAttributeValue("path"));				
			}
		};
	    operatorSourceElmH.addChild(attachmentPhotoOp);
		
		//gifts source
		ElementHandler giftsElmH = new ElementHandler("gifts_source") {		
			@Override
			public void onElementStart() {
				Log.d("DataParser","handleStartElement() gifts_source");
				dataModel.setGiftsPath(getAttributeValue("large"));
				dataModel.setGiftThumbsPath(getAttributeValue("thumbnail"));
				dataModel.setGiftBadgesPath(getAttributeValue("badges"));				
			}
		};
		pathConfigElmH.addChild(giftsElmH);
		
		//voicemail source
		ElementHandler voicemailElmH = new ElementHandler("voicemail_source") {
			
			@Override
			public void onElementStart() {
				// The voicemail stream and delete paths come from two attributes of one element.
				dataModel.setVoicemailPath(getAttributeValue("stream"));
				dataModel.setDeleteVoicemailPath(getAttributeValue("delete"));
			}
		};
		pathConfigElmH.addChild(voicemailElmH);
	}
	/**
	 * The root takes the given element name and a new DataModel; with no children registered, only
	 * the root's own attributes are read.
	 */
	public DataConfigParser(String type) {
		super(type);
		dataModel = new DataModel("data");


	}
	/**
	 * Reads path attributes on the root itself; in the full tree, child photos and audio_stream
	 * elements write the same fields through setPhotosPath and setAudioStream.
	 */
	@Override
	public void onElementStart() {
		Log.d("DataParser", "handleStartElement()");
	    dataModel.setPhotosPath(getAttributeValue("path_photos"));
	    dataModel.setAudioStream(getAttributeValue("path_audios"));
	    dataModel.setQuery(getAttributeValue("query"));
	    dataModel.setResponse(getAttributeValue("response"));
	    Log.d("DataParser", "handleStartElement() - " + dataModel.getVoicemailPath());
	}	

	@Override
	public void onElementEnd() {
		Log.d("DataParser", "handleEndElement");    
	    ApplicationModel.getInstance().setDataModel(dataModel);
	}


	/**
	 * Builds the top-level vod_stream handler used by the first two constructors; unlike the
	 * nested ones it also reads video_messages_progressive.
	 */
	private ElementHandler createVodStreamElement() {
		ElementHandler h = new ElementHandler("vod_stream") {		
			@Override
			public void onElementStart() {
				VodStreamModel vsm = new VodStreamModel();
				vsm.setVideoProgressive(getAttributeValue("video_progressive"));
				vsm.setVideoIphoneFile(getAttributeValue("video_iphone_file"));
				vsm.setVideoMessageProgressive(getAttributeValue("video_messages_progressive"));
				
				dataModel.setVodStream(vsm);
				
				Log.e("DataParser","**************** getVodStreamGlobalParser: NEW MF Vod stream added: " + dataModel.getVodStream().getVideoProgressive());
			}
		};
		return h;
	}
}
