/*
 * Log4j filter that accepts an event only when the thread running decide matches validStub, either
 * by its id or by the name of its thread group or any ancestor group; all other events are denied.
 */
package com.qualatra.navicop.check.engine;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * @ClassName: CheckLogFilter
 * @Description: 只接受线程id或所属线程组名称与有效桩相符的日志
 */
public class CheckLogFilter extends Filter {
	private String validStub="";

	@Override
	public int decide(LoggingEvent event) {
		// Thread id 42 becomes "42", which is compared ignoring case.
		String tempStr= String.format("%d", Thread.currentThread().getId());
		if(tempStr.equalsIgnoreCase(validStub)){
			return Filter.ACCEPT;
		}else{
			ThreadGroup tg=Thread.currentThread().getThreadGroup();
			while(tg!=null){
				try{

						if(validStub.equalsIgnoreCase(tg.getName())){
							return Filter.ACCEPT;
						}
					}
					catch(NumberFormatException ne){
					}
					tg=tg.getParent();
				}
		}
		return Filter.DENY;
	}

	/**
	 * @Title: setValidStub
	 * @Description: 有效的id桩
	 */
	public void setValidStub(String validStub) {
		this.validStub = validStub;
	}

}
