/*
 * Parses one <thread> element into a ThreadModel and gives it to the Listener when the element
 * ends. Child parsers deliver the target user and the messages through callbacks that attach them
 * to the current thread. Unlike MessagesParser, it passes the thread on whether or not it has a
 * target.
 */
package com.sellalin.playboytvchat.user_managment.chat;

import android.util.Log;

import com.sellalin.common.response.ElementHandler;
import com.sellalin.playboytvchat.controller.UserParser;
import com.sellalin.playboytvchat.model.ThreadModel;
import com.sellalin.playboytvchat.model.UserModel;

/**
  * This class parses messages, threads and users.
  * 
  * 
  */
public class ThreadParser extends ElementHandler implements UserParser.UserListener, MessageParser.MessageListener
{
	public static interface Listener 
	{
		public void onThreadParsed(ThreadModel thread);
	}
	
	/**
	 * Exists only between the start and end of a <thread>, so the callbacks depend on that order.
	 */
	private ThreadModel thread = null;
	private Listener listener = null;
	
	public ThreadParser(Listener listener)
	{
		super("thread");
		this.listener = listener;
		
		UserParser userParser = new UserParser(this, "target");
		addChild(userParser);

		MessageParser messageParser = new MessageParser(this);
		addChild(messageParser);
	}


	@Override
	public void onElementStart()
	{
		Log.d("ThreadParser", "handleStartElement() thread");
		
		thread = new ThreadModel();
		thread.setNewMessages(getIntAttribute("new"));
		thread.setAllMessages(getIntAttribute("all"));
	}

	@Override
	public void onElementEnd()
	{
		// The listener receives the finished thread before the field is cleared for the next
		// element.
		listener.onThreadParsed(thread);
		thread = null;
		Log.d("ThreadParser", "thread parsed");
	}

	@Override
	public void onUserParsed(UserModel user)
	{
		thread.setTarget(user);
		Log.d("ThreadParser", "user added");
	}

	@Override
	public void onMessageParsed(MessageModel message)
	{
		thread.addDocument(message);
		Log.d("ThreadParser", "message added " + thread.getList().size());
	}
}
