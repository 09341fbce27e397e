/*
 * Feeds FlashChatsParser a two-chat page through XmlParser, then reads the result from the
 * ApplicationModel singleton rather than from the parser.
 */
package com.sellalin.playboytvchat.user_managment.flashchat;

import static org.junit.Assert.assertEquals;

import com.sellalin.common.response.XmlParser;
import com.sellalin.playboytvchat.model.ApplicationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.List;

/** A chats page read into the shared model; only unviewed chats count as new. */
@RunWith(RobolectricTestRunner.class)
public class FlashChatsParserTest {

    @Test
    public void newChatsAreTheUnviewedOnes() throws Exception {
        FlashChatsModel model = ApplicationModel.getInstance().getFlashChatsModel();
        // The model is shared across tests, so it is reset first; otherwise chats from earlier
        // runs would inflate the counts.
        model.reset();
        XmlParser parser = new XmlParser();
        parser.setHandler(new FlashChatsParser());
        // Chat 1 has no viewed_date and chat 2 has one, and that attribute is what separates the
        // new chat from the viewed one.
        parser.parse(new StringReader("<data><chats total=\"2\" returned=\"2\" page=\"1\" per_page=\"20\">"
                + "<chat id=\"1\" type=\"1\" sender=\"anna\" sender_id=\"7\" to=\"me\" to_id=\"9\" ttl=\"5\" deleted=\"0\">"
                + "<comment> hi </comment><view>TOKEN</view></chat>"
                + "<chat id=\"2\" type=\"1\" sender=\"bea\" sender_id=\"8\" to=\"me\" to_id=\"9\" ttl=\"3\" deleted=\"0\""
                + " viewed_date=\"2024-01-02 10:00:00\"/></chats></data>"));

        assertEquals(2, model.getChats().size());
        List<FlashChatModel> unviewed = model.getNewChats();
        assertEquals(1, unviewed.size());
        assertEquals("anna", unviewed.get(0).getSender());
        assertEquals(7, unviewed.get(0).getSenderId());
        assertEquals(5, unviewed.get(0).getTimeToLive());
        // The attributes map to sender, sender id and time to live, and the text of the view
        // element comes back from getView.
        assertEquals("TOKEN", unviewed.get(0).getView());
    }
}
