package com.taobao.hotcode2.integration.reloader;

import java.util.Comparator;

/**
 * Sorts the higher priority first; for equal priority the lower index, the earlier insertion,
 * comes first.
 */
class ListenerComparator implements Comparator<ListenerValue> {

	@Override
	public int compare(ListenerValue v1, ListenerValue v2) {
		int i = v1.getPriority();
		int j = v2.getPriority();
		// Compares instead of subtracting, so extreme priorities cannot overflow.
		int k = (i == j) ? 0 : ((i < j) ? 1 : -1);
		if (k != 0) {
			return k;
		}
		/**
		 * 序号小的比大的更早插入，同级优先级的后插入的，应该后触发
		 */
		return v1.getIndex() - v2.getIndex();
	}

}
