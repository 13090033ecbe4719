package com.transsion.fantasyfont.fonts.callback;

/**
 * Receives start and finish2 with no arguments, so implementations carry no state from the caller.
 */
public interface StateListener {
	void start();

	void finish2();
}
