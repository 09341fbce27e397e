/*
 * Turns a bubbles document into map data kept in one MemberModel. The constructor builds a handler
 * tree of a bubbles root, item children under it, and a UserParser for details under each item,
 * and the model fills as elements start. The model is cleared when this parser's own element
 * starts, so an earlier parse leaves nothing behind.
 */
package com.sellalin.playboytvchat.maps;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.DataConfigParser;
import com.sellalin.playboytvchat.controller.UserParser;
import com.sellalin.playboytvchat.model.MemberModel;
import com.sellalin.playboytvchat.model.UserModel;

public class BubblesParser extends DataConfigParser implements UserParser.UserListener {
    private MemberModel memberModel = null;

    public BubblesParser(MemberModel memberModel) {
        super(memberModel);

        this.memberModel = memberModel;
        ElementHandler rootHandler = new ElementHandler(
                "bubbles");

        addChild(rootHandler);

        ElementHandler itemElement = new ElementHandler("item") {

            @Override
            public void onElementStart() {
                String type = getAttributeValue("type");

                // Only items whose type attribute is exactly "bubble" become BubbleModels; a
                // missing type reads as null and is skipped.
                if (type != null && type.equals("bubble")) {
                    BubbleModel model = new BubbleModel();
                    model.setNumber(this.getIntAttribute("num"));
                    // Coordinates are stored as the raw attribute text; MapPresenter parses them
                    // and adds no marker when the text is not a number.
                    model.setLatitude(getAttributeValue("lat"));
                    model.setLongitude(getAttributeValue("lon"));
                    memberModel.addBubble(model);
                }
            }
        };

        rootHandler.addChild(itemElement);

        // The details parser sits under every item handler, not only bubble items, and hands each
        // user to onUserParsed.
        UserParser userParser = new UserParser(this, "details");
        itemElement.addChild(userParser);
    }

    @Override
    public void onElementStart() {
        memberModel.reset();
        Log.d("BubblesParser", "handleStartElement");
        super.onElementStart();
    }

    @Override
    public void onUserParsed(UserModel model) {
        memberModel.addUser(model);

    }
}
