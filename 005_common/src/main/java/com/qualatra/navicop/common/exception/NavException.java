/*
 * A checked exception that carries only a message, with a static helper that turns any throwable's
 * full stack trace into text.
 */
package com.qualatra.navicop.common.exception;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 导航检查异常
 * 
 */
public class NavException extends Exception
{
	private static final long serialVersionUID = 1L;

	public NavException(String msg)
	{
		super(msg);
	}

	/**
	 * 取异常的完整堆栈文本
	 */
	public static String getStackMsg(Throwable t)
	{
		// A null throwable yields an empty string instead of failing.
		if (t == null)
		{
			return "";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}
}
