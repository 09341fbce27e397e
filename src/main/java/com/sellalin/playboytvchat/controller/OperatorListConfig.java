/*
 * Builds a tree of element handlers that maps an operator_list response into the shared
 * OperatorsModel taken from ApplicationModel. The top handler nests handlers for counts, a stream
 * path, a set of base paths, and an operators container whose operator handler builds one
 * PsychicOperatorModel per element. Media paths are built from whatever CDN, photo, audio and
 * video paths the model holds when each media element starts, so path_config must come earlier in
 * the stream. The psychicOperatorModel field carries the operator under construction from its
 * start callback, through the nested child handlers, to its end callback.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.OperatorsModel;
import com.sellalin.playboytvchat.model.PsychicOperatorModel;

/**
 * Configuration for the operator_list element.
 */
public class OperatorListConfig extends ElementHandler {

	/**
	 * Receives counts, paths and finished operators; it is fetched once in the constructor from
	 * the ApplicationModel singleton.
	 */
	private OperatorsModel operatorsModel = null;
	/**
	 * Operator being parsed. It is set when an operator element starts, read by the about,
	 * picture, audio, video and shout handlers, and cleared once it is added at the element's end.
	 */
	private PsychicOperatorModel psychicOperatorModel = null;
	
	public OperatorListConfig() {
		super("operator_list");
		// Must be set before any callback fires, because the anonymous handlers read this field
		// when their callbacks run, not when they are created.
		operatorsModel = ApplicationModel.getInstance().getOperatorsModel();

		addChild(operatorsCountConfig());
		addChild(vodStreamConfig());
		addChild(pathConfig());
		addChild(operatorsConfig());
	}
	
	ElementHandler operatorsCountConfig() {
		return new ElementHandler("operators_count") {
			@Override
			public void onElementStart() {
				// Total and returned counts are both read as int attributes of the same element.
				operatorsModel.setTotalOperators(getIntAttribute("total"));		
				operatorsModel.setReturnedOperators(getIntAttribute("returned"));
			}
		};
	}
	
	ElementHandler vodStreamConfig() {
		return new ElementHandler("vod_stream_config") {
			@Override
			public void onElementStart() {
				operatorsModel.setVodStreamVideoPath(getAttributeValue("video"));		
			}
		};
	}
	
	ElementHandler pathConfig() {
		return new ElementHandler("path_config") {
			@Override
			public void onElementStart() {
				operatorsModel.setPhotosPath(getAttributeValue("photos"));		
				operatorsModel.setVideosPath(getAttributeValue("video"));		
				operatorsModel.setAudioPath(getAttributeValue("audio"));
				operatorsModel.setVideoThumbnailsPath(getAttributeValue("video_thumbnails"));
				operatorsModel.setCDNPath(getAttributeValue("cdn"));
			}
		};
	}

	/**
	 * A plain container with no callbacks of its own; it only nests the operator handler so that
	 * operator elements are matched under operators.
	 */
	ElementHandler operatorsConfig() {
		ElementHandler operatorsElement = new ElementHandler("operators");
		operatorsElement.addChild(operatorConfig());
		return operatorsElement;
	}

	ElementHandler operatorConfig() {
		ElementHandler operatorElement = new ElementHandler("operator") {
			@Override
			public void onElementStart() {
				// A fresh model for each operator element, so the attributes of one operator never
				// carry into the next.
				psychicOperatorModel = new PsychicOperatorModel();
				psychicOperatorModel.setOperatorLiveCode(getAttributeValue("operator_live_code"));		
				psychicOperatorModel.setProfileName(getAttributeValue("profile_name"));		
				psychicOperatorModel.setSpecialismTarot(getIntAttribute("specialism_tarot"));		
				psychicOperatorModel.setSpecialismLove(getIntAttribute("specialism_love"));		
				psychicOperatorModel.setSpecialismAngelCards(getIntAttribute("specialism_angel_cards"));		
				psychicOperatorModel.setSpecialismClairvoyants(getIntAttribute("specialism_clairvoyants"));		
				psychicOperatorModel.setSpecialismHealers(getIntAttribute("specialism_healers"));		
				psychicOperatorModel.setSpecialismMediums(getIntAttribute("specialism_mediums"));		
				psychicOperatorModel.setSpecialismSpiritGuides(getIntAttribute("specialism_spirit_guides"));		
				psychicOperatorModel.setSpecialismAstrology(getIntAttribute("specialism_astrology"));		
				psychicOperatorModel.setOperatorSort(getIntAttribute("operator_sort"));		
				psychicOperatorModel.setOnlineStatusPsychicPhone(getIntAttribute("online_status_psychic_phone"));		
			}
			
			@Override
			public void onElementEnd() {
				// The null check means an end without a matching start adds nothing. Clearing the
				// field afterwards stops a second end callback from adding the same operator
				// twice.
				if(psychicOperatorModel != null) {
					operatorsModel.addOperator(psychicOperatorModel);
					psychicOperatorModel = null;
				}
			}
		};
		
		ElementHandler aboutElement = new ElementHandler("about") {
			@Override
			public void onText(String text) {
				// The about element's text becomes the operator description; an enclosing operator
				// start must already have set psychicOperatorModel.
				psychicOperatorModel.setAboutOperator(text);
			}
		};
		
		ElementHandler pictureElement = new ElementHandler("operator_picture") {
			@Override
			public void onElementStart() {
				psychicOperatorModel.setHasPicture(true);
				// Each picture URL is the CDN path, then the photos path, then the attribute
				// value, joined with no separator; CDN "c/", photos "p/" and P320 "a.jpg" give
				// "c/p/a.jpg".
				psychicOperatorModel.setOperatorPicturePortraitPath(operatorsModel.getCDNPath() + operatorsModel.getPhotosPath() + getAttributeValue("P320"));		
				psychicOperatorModel.setOperatorPictureLandscapePath(operatorsModel.getCDNPath() + operatorsModel.getPhotosPath() + getAttributeValue("L320"));		
				psychicOperatorModel.setOperatorThumbnailPath(operatorsModel.getCDNPath() + operatorsModel.getPhotosPath() + getAttributeValue("Thumbnail"));
			}
		};
		
		ElementHandler audioElement = new ElementHandler("operator_audio") {
			@Override
			public void onElementStart() {
				psychicOperatorModel.setHasAudio(true);
				// Audio follows the same pattern but uses the audio base path.
				psychicOperatorModel.setOperatorAudioPath(operatorsModel.getCDNPath() + operatorsModel.getAudioPath() + getAttributeValue("path"));		
			}
		};
			
		ElementHandler videoElement = new ElementHandler("operator_video") {
			@Override
			public void onElementStart() {
				psychicOperatorModel.setHasVideo(true);
				// The video and its thumbnail use different base folders, the videos path and the
				// video thumbnails path, under the same CDN prefix.
				psychicOperatorModel.setOperatorVideoPath(operatorsModel.getCDNPath() + operatorsModel.getVideosPath() + getAttributeValue("path"));		
				psychicOperatorModel.setOperatorVideoThumbnailPath(operatorsModel.getCDNPath() + operatorsModel.getVideoThumbnailsPath() + getAttributeValue("thumbnail"));		
			}
		};

		ElementHandler shoutElement = new ElementHandler("operator_shout") {
			@Override
			public void onElementStart() {
				// The created_on attribute is read at element start, while the shout body arrives
				// later through onText.
				psychicOperatorModel.setOperatorShoutCreatedDate(getAttributeValue("created_on"));
			}
			
			@Override
			public void onText(String text) {
				psychicOperatorModel.setOperatorShout(text);
			}
		};

		// Registered as children of the operator handler, so these elements are handled only
		// inside an operator.
		operatorElement.addChild(aboutElement);
		operatorElement.addChild(pictureElement);
		operatorElement.addChild(audioElement);
		operatorElement.addChild(videoElement);
		operatorElement.addChild(shoutElement);
		
		return operatorElement;
	}

}
