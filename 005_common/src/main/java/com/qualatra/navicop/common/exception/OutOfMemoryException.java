/*
 * A checked exception that only wraps a cause and adds no message of its own.
 */
package com.qualatra.navicop.common.exception;

/**
 * 无法创建或启动执行线程
 * 
 */
public class OutOfMemoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OutOfMemoryException(Throwable cause)
	{
		super(cause);
	}
}
