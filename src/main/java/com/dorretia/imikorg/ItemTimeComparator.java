/*
 * Sorts Items by itemTime in descending order, so the greatest time comes first, by inverting the
 * sign of compareTo.
 */
package com.dorretia.imikorg;

import java.util.Comparator;

// /////////////////////////////
// // ItemTimeComparator
// // arrayListの中のタイムを比較して、日付順に並び替える
// /////////////////////////////
public class ItemTimeComparator implements Comparator<Item> {
	@Override
	public int compare(Item a, Item b) {
		int order = 0;
		order = a.itemTime.compareTo(b.itemTime);
	
		if (order == 0) {
			return 0;
		}
		else if(order < 0) {
			return 1;
		}
		else {
			return -1;
		}
	}
}
