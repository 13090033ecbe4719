package com.transsion.fantasyfont.fonts.callback;

/**
 * Receives start and finished with no arguments, so implementations carry no state from the caller.
 */
public interface StateListener {
	void start();

	void finished();
}
