/*
 * Collects one check error: its task name, rule id, message, severity, optional shape and an
 * ordered list of data parts. Each part is either one name/value Item or a list of Items grouped
 * between beginPartSequce and endPartSequce. The sequence field decides which adder works: while a
 * sequence is open only addSequenceObject adds, and otherwise only addPartObject adds. Numbers
 * become text through String.format before being stored. GdbExcepitonMapping reads dataList and
 * the Item fields directly to build the object string it writes.
 */
package com.qualatra.navicop.check.core;

import com.qualatra.navicop.common.geometry.Shape;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

public class ErrorItem {
	String taskName;
	String ruleId;
	String message;
	/**
	 * Stays 0 unless the four-argument constructor or setSeverity sets it.
	 */
	int severity = 0;
	/**
	 * Null means no geometry; GdbExcepitonMapping then writes a typed SQL NULL.
	 */
	Shape geom = null;
	/**
	 * Holds Item and ObjectArrayList<Item> elements mixed, in the order they were added.
	 */
	ObjectArrayList<Object> dataList = new ObjectArrayList<>();
	/**
	 * Non-null exactly while a sequence is open.
	 */
	ObjectArrayList<Item> sequence = null;

	public ErrorItem() {
	}

	public ErrorItem(String taskName, String ruleId, String message) {
		this.taskName = taskName;
		this.ruleId = ruleId;
		this.message = message;
	}

	public ErrorItem(String taskName, String ruleId, String message, int severity) {
		this.taskName = taskName;
		this.ruleId = ruleId;
		this.message = message;
		this.severity = severity;
	}

	/**
	 * Calling it again before endPartSequce replaces the open list, so its items never reach
	 * dataList.
	 */
	public void beginPartSequce() {
		sequence = new ObjectArrayList<Item>();
	}

	/**
	 * Returns false and adds nothing when no sequence is open.
	 */
	public boolean addSequenceObject(String objectName, String objectValue) {
		if (sequence == null) {
			return false;
		}
		sequence.add(new Item(objectName, objectValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, byte objectValue) {
		if (sequence == null) {
			return false;
		}
		// "%d" gives plain decimal digits, e.g. (byte)-3 becomes "-3".
		String strValue = String.format("%d", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, short objectValue) {
		if (sequence == null) {
			return false;
		}
		String strValue = String.format("%d", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, int objectValue) {
		if (sequence == null) {
			return false;
		}
		String strValue = String.format("%d", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, long objectValue) {
		if (sequence == null) {
			return false;
		}
		String strValue = String.format("%d", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, float objectValue) {
		if (sequence == null) {
			return false;
		}
		// "%f" uses six decimals in the default locale, e.g. 2.5f becomes "2.500000".
		String strValue = String.format("%f", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	public boolean addSequenceObject(String objectName, double objectValue) {
		if (sequence == null) {
			return false;
		}
		String strValue = String.format("%f", objectValue);
		sequence.add(new Item(objectName, strValue));
		return true;
	}

	/**
	 * With no sequence open this only leaves sequence null.
	 */
	public void endPartSequce() {
		addSequence();
	}

	private void addSequence() {
		// An empty sequence is dropped; either way the sequence is closed.
		if (sequence != null && sequence.size() > 0) {
			dataList.add(sequence);
		}
		sequence = null;
	}

	/**
	 * Returns false while a sequence is open, so single parts must be added before beginPartSequce
	 * or after endPartSequce.
	 */
	public boolean addPartObject(String objectName, String objectValue) {
		if (sequence != null) {
			return false;
		}
		dataList.add(new Item(objectName, objectValue));
		return true;
	}

	/**
	 * Formats first and then delegates, so the open-sequence check of the String version applies
	 * to every numeric overload.
	 */
	public boolean addPartObject(String objectName, byte objectValue) {
		String strValue = String.format("%d", objectValue);
		return addPartObject(objectName,strValue);
	}

	public boolean addPartObject(String objectName, short objectValue) {
		String strValue = String.format("%d", objectValue);
		return addPartObject(objectName,strValue);
	}

	public boolean addPartObject(String objectName, int objectValue) {
		String strValue = String.format("%d", objectValue);
		return addPartObject(objectName, strValue);
	}

	public boolean addPartObject(String objectName, long objectValue) {
		String strValue = String.format("%d", objectValue);
		return addPartObject(objectName, strValue);
	}

	public boolean addPartObject(String objectName, float objectValue) {
		String strValue = String.format("%f", objectValue);
		return addPartObject(objectName, strValue);
	}

	public boolean addPartObject(String objectName, double objectValue) {
		String strValue = String.format("%f", objectValue);
		return addPartObject(objectName, strValue);
	}

	/**
	 * Inner class whose name and value are joined as "name=value" when the error is written.
	 */
	class Item {
		String name;
		String value;

		public Item(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Shape getGeom() {
		return geom;
	}

	public void setGeom(Shape geom) {
		this.geom = geom;
	}

	public int getSeverity() {
		return severity;
	}

	public void setSeverity(int severity) {
		this.severity = severity;
	}
}
