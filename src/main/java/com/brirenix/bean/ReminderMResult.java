/*
 * Carries the rescode and the per-baby reminder list built by ReminderM.parseString.
 */
package com.brirenix.bean;

import java.util.ArrayList;

public class ReminderMResult {
	public int rescode;
	public ArrayList<ReminderM> reminderMList;
}
