/*
 * Builds the list of vote options in the given VotesValueModel: each vote element under votes
 * becomes a VoteValueModel with its amount and points.
 */
package com.sellalin.playboytvchat.controller;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.model.VoteValueModel;
import com.sellalin.playboytvchat.model.VotesValueModel;

public class VotesParser extends DataConfigParser {
	private VotesValueModel votesValue = null;
	private VoteValueModel voteValue;

	public VotesParser(VotesValueModel votesValue) {
		super(votesValue);
		this.votesValue = votesValue;
		
		ElementHandler votes = new ElementHandler("votes");
		
		ElementHandler vote = new ElementHandler("vote") {
			public void onElementStart() {
				voteValue = new VoteValueModel();
				voteValue.setAmount(getIntAttribute("amount"));
				voteValue.setPoints(getIntAttribute("points"));
			}
			
			// Adds the model built at this element's start; voteValue is shared across elements,
			// so each start replaces it.
			public void onElementEnd() {
				votesValue.addVote(voteValue);
			}
		};
		
		votes.addChild(vote);
		addChild(votes);
	}
}
