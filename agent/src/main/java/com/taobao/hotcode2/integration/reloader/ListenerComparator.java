/*
 * Orders listener values for firing: higher priority first, then lower index first. A TreeSet
 * using this comparator keeps only one of any values that compare equal.
 */
package com.taobao.hotcode2.integration.reloader;

import java.util.Comparator;

class ListenerComparator implements Comparator<ListenerValue> {

	@Override
	public int compare(ListenerValue v1, ListenerValue v2) {
		int priority1 = v1.getPriority();
		int priority2 = v2.getPriority();
		int result = (priority1 == priority2) ? 0 : ((priority1 < priority2) ? 1 : -1);
		if (result != 0) {
			return result;
		}
		/**
		 * 序号小的比大的更早插入，同级优先级的后插入的，应该后触发
		 */
		return v1.getIndex() - v2.getIndex();
	}

}
