package com.sellalin.playboytvchat.controller;

public class ServerException extends Exception 
{
	private static final long serialVersionUID = 4217244390715447454L;
	public static final String EXCEPTION_MESSAGE = "ServerException";
	public static final String PAGE_NOT_FOUND_MESSAGE = "PageNotFoundException";
	public static final String MAINTENANCE_EXCEPTION = "MaintenanceException";
	
	private Integer mErrorCode = null;
	private String mErrorMessage = null;
	
	public ServerException( String message, Integer errorCode )
	{
	    super ( message );
	    mErrorMessage = message;
		mErrorCode = errorCode;
	}

	public void setErrorCode( Integer errorCode ) 
	{
		this.mErrorCode = errorCode;
	}

	public Integer getErrorCode() 
	{
		return mErrorCode;
	}	
	
    public void setErrorMessage( String message ) 
    {
        this.mErrorMessage = message;
    }

    public String getErrorMessage() 
    {
        return mErrorMessage;
    }
}
