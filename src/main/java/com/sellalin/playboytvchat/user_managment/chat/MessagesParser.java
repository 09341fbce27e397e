/*
 * Parses a threads response into the application-wide MessagesModel. Counters on <threads> go onto
 * the model, and each <thread> creates a ThreadModel that nested target-user and message parsers
 * fill through this class's listener callbacks. The thread field is shared between the handlers
 * and the callbacks, so those callbacks must only fire inside a <thread> element.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.DataConfigParser;
import com.sellalin.playboytvchat.controller.UserParser;
import com.sellalin.playboytvchat.model.ApplicationModel;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
  * This class parses messages, threads and users.
  * 
  * 
  */
public class MessagesParser extends DataConfigParser implements UserParser.UserListener, MessageParser.MessageListener
{
	private MessagesModel messagesModel = null;
	private ThreadModel thread = null;
	
	public MessagesParser()
	{
		super(ApplicationModel.getInstance().getMessagesModel());
		// dataModel is the application-wide MessagesModel passed to super, so parsing fills that
		// shared instance.
		this.messagesModel = (MessagesModel)dataModel;
		
		//construct thread parser
		ElementHandler threads = new ElementHandler("threads") {

			@Override
			public void onElementStart()
			{
				messagesModel.setNewMessages(getIntAttribute("new"));
				messagesModel.setAllMessages(getIntAttribute("all"));
				messagesModel.setUnreadMessages(getIntAttribute("unread_messages"));
			}

		};
		
		ElementHandler thread = new ElementHandler("thread") {

			@Override
			public void onElementStart()
			{
				MessagesParser.this.thread = new ThreadModel();
				MessagesParser.this.thread.setNewMessages(getIntAttribute("new"));
				MessagesParser.this.thread.setAllMessages(getIntAttribute("all"));
			}

			@Override
			public void onElementEnd()
			{
				// Threads without a target user are dropped.
				if (MessagesParser.this.thread.hasTarget())
				{
					//add to model
					MessagesParser.this.messagesModel.addMessageThread(MessagesParser.this.thread);
				}
				// Cleared after each thread, so a user or message callback outside a <thread>
				// finds it null.
				MessagesParser.this.thread = null;
			}
			
		};
		threads.addChild(thread);
		
		UserParser userParser = new UserParser(this, "target");
		thread.addChild(userParser);

		MessageParser messageParser = new MessageParser(this);
		thread.addChild(messageParser);

		addChild(threads);
	}

	@Override
	public void onElementStart()
	{
		super.onElementStart();
	}

	@Override
	public void onUserParsed(UserModel user)
	{
		// Sets the target on the thread currently being parsed.
		thread.setTarget(user);
	}

	@Override
	public void onMessageParsed(MessageModel message)
	{
		thread.addDocument(message);
	}
}
