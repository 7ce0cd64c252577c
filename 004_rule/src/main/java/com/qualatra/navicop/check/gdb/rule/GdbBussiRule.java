/*
 * Base for GDB checks, holding the model and the error output that subclasses use.
 */
package com.qualatra.navicop.check.gdb.rule;

import com.qualatra.navicop.check.core.GdbExcepitonMapping;
import com.qualatra.navicop.check.core.Rule;
import com.qualatra.navicop.common.model.gdb.GdbModel;

public abstract class GdbBussiRule extends Rule
{
	protected GdbModel gdbModel = null;
	protected GdbExcepitonMapping dbOutput = null;
	
	public GdbModel getGdbModel() {
		return gdbModel;
	}

	/**
	 * 设置GDB存储模型，对GDB模型进行必要的初始化。
	 * @param gdbModel
	 */
	public void setGdbModel(GdbModel gdbModel) {
		// A null model is ignored, keeping any earlier model and output; each non-null call
		// creates a fresh dbOutput.
		if(gdbModel==null) return ;
		this.gdbModel = gdbModel;
		this.dbOutput = new GdbExcepitonMapping();
		this.dbOutput.setSourceName(gdbModel.getModelConfig().getValue("sourceName"));
	}
}
