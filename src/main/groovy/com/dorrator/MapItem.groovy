/*
 * Wraps a map so its title prints, starred when downloaded.
 */
package com.dorrator

class MapItem {
	def myMap
	
	MapItem(def mp) { 
		myMap = mp 
	}
	
	String toString() { 
		return (myMap.downloaded) ? "** ${myMap.title}" : myMap.title
	}
}
