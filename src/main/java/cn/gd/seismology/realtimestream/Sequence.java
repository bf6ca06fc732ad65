/*
 * Keeps a counter that wraps from 999999 back to 0.
 */
package cn.gd.seismology.realtimestream;

class Sequence {
	int seq = 0;

	public void incSEQ() {
		seq=(seq+1)%1000000;
	}

	Sequence() {
	}
}
