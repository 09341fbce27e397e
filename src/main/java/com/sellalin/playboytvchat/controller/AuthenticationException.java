package com.sellalin.playboytvchat.controller;

public class AuthenticationException extends Exception
{
	private static final long serialVersionUID = 7604665057636371172L;
	public static final String AUTH_MESSAGE ="AuthorizationException";
	public AuthenticationException()
	{
		super( AUTH_MESSAGE );
	}
}
