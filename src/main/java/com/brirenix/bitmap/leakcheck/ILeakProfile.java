package com.brirenix.bitmap.leakcheck;

/**
 * Records objects under a name so those still reachable can be listed later.
 */
public interface ILeakProfile {
	/**
	 * 将对象加入检测队列
	 * 
	 * @param name
	 * @param obj
	 */
	public void trackIt(String name, Object obj);

	/**
	 * 输出检测列表
	 */
	public void dump();
}
